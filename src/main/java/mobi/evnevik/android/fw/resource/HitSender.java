package mobi.evnevik.android.fw.resource;

/**
 * Send the hit.
 */
public interface HitSender {
	
	HitResult sendHit(HitData h);
	
	boolean isEnabled();
}
