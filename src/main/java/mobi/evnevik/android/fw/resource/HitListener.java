package mobi.evnevik.android.fw.resource;

public interface HitListener {
	/**
	 * Called when the hit is sent with a success or a failure status.
	 */
	void onHitSent(HitResult hitResult, String hitType, long taskId);
	
	/**
	 * Called with the result of a task that is not a hit, such as parsing a reply.
	 */
	void onTaskFinished(TaskResult result, String hitType, long taskId);
}
