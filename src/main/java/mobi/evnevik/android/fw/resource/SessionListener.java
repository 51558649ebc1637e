package mobi.evnevik.android.fw.resource;

import java.util.Map;

public interface SessionListener {
  /**
   * Called when a session starts.
   */
  void onSessionStart(Map<String, String> config);

  /**
   * Called when a session ends.
   */
  void onSessionEnd(Map<String, String> config);
}
