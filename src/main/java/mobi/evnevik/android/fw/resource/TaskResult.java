/*
 * A marker interface with no methods, used as the result type of Task.
 */
package mobi.evnevik.android.fw.resource;

public interface TaskResult {

}
