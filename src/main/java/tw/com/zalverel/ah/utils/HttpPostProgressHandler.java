/*
 * Callbacks for upload progress: an expected total size and a running byte count.
 */
package tw.com.zalverel.ah.utils;

public interface HttpPostProgressHandler {
    public void setPostDataSize(final long total);
    public void postStatusReport(final long current);
}
