/*
 * A runnable unit of work that exposes its hit result, a name and an id.
 */
package mobi.evnevik.android.fw.resource;

public interface HitTask extends Runnable {
    public HitResult getResult();
    
    public String getTaskName();
    public long getTaskId();
}
