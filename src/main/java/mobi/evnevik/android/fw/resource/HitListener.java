package mobi.evnevik.android.fw.resource;

public interface HitListener {
	/**
	 * Called when the hit is sent with a success or a failure status.
	 */
	void onHitSent(HitResult hitResult, String path, long saveTime);
	
	void onHitFailed(TaskResult hitResult, String path, long saveTime);
}
