/*
 * A Runnable that also reports a name, a numeric id and a TaskResult.
 */
package mobi.evnevik.android.fw.resource;

public interface Task extends Runnable {
    /**
     * @return the result
     */
    public TaskResult getResult();
    
    public String getTaskName();
    
    public long getTaskId();
}
