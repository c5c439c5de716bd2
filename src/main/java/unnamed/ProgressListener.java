package unnamed;

public interface ProgressListener {
    /**
     * Updates the progress of this task. 
     * @param progressV the progress
     */
    public abstract void setProgress(int progressV);
}
