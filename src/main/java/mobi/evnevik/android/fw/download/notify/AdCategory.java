/*
 * Four constants naming an ad action's source; declaration order sets their ordinals.
 */
package mobi.evnevik.android.fw.download.notify;

/**
 * Where an ad action came from: the CKU prompt, the GIFT view, the OPEN view or the exit dialog.
 */
public enum AdCategory {
	CKU, GIFT, OPEN, EXIT
}
