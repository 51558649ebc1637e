/*
 * Contract for queuing stat parameter maps and then dispatching them.
 */
package mobi.evnevik.android.fw.stat;

import java.util.Map;

public interface Dispatcher {
    void enqueueStat(Map<String, String> statParams);

    void dispatch();
}
