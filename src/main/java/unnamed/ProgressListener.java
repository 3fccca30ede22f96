/*
 * Gets progress callbacks as a type code and an int payload.
 */
package unnamed;

public interface ProgressListener {
    
    public void onProgress(int type, int data);
    
}
