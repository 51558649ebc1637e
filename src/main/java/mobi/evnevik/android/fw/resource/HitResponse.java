/*
 * Records the outcome of one HTTP hit: either a status code with a body, or an error description
 * from a failed send. An error overrides the status, because getStatusCode then reports -1, so
 * isSuccess holds only for an error-free 200 reply. toString shows the type, URL and outcome, then
 * the body and timing on success, or the status and error text otherwise.
 */
package mobi.evnevik.android.fw.resource;

public class HitResponse implements HitResult {
	private String responseBody;
	private long interactionTime = -1;
	private String error;
	private String url;
	private int statusCode;
	private String hitType;
	
	public HitResponse(int statusCode, String responseBody, String url, String hitType) {
		// Chains to the error constructor with a null error so url and hitType are set in one
		// place, then adds the status and body.
		this(null, url, hitType);
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	public HitResponse(String error, String url, String hitType) {
		this.error = error;
		this.url = url;
		this.hitType = hitType;
	}
	
	/**
	 * @param interactionTime in milliseconds
	 */
	public void setInteractionTime(long interactionTime) {
		this.interactionTime = interactionTime;
	}


	@Override
	public boolean isSuccess() {
		return getStatusCode() == 200;
	}
	
	public int getStatusCode() {
		if (error != null) {
			return -1;
		}
		
		return statusCode;
	}
	
	@Override
	public String getResponse() {
		return responseBody;
	}
	
	@Override
	public long getInteractionTime() {
		return interactionTime;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getSimpleName()).append('\n')
				.append("type:\t\t").append(hitType).append('\n')
				.append("url:\t\t").append(url).append('\n')
				.append("succeed:\t").append(isSuccess()).append('\n');
		
		if (isSuccess()) {
			buffer.append("response: ").append(responseBody).append('\n');
			buffer.append("interaction time: ").append(interactionTime).append('\n');
		} else {
			buffer.append("status code: ").append(getStatusCode()).append('\n');
			buffer.append("error msg: ").append(error != null ? error : responseBody).append('\n');
		}
		
		return buffer.toString();
	}
}
