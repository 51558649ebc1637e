package mobi.evnevik.android.fw.resource;

import java.util.Map;

public interface SessionListener {
  /**
   * Queues a request built from the given hit parameters.
   */
  void enqueueRequest(Map<String, String> params);

  /**
   * Queues the parsing of a reply.
   */
  void enqueueParse(Map<String, String> params);
}
