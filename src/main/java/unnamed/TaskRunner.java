/*
 * Runnable that calls notifyParent on its target when a target is set.
 */
package unnamed;

public final class TaskRunner implements Runnable
{
    public WidgetBase target;

    public final void run()
    {
        if (this.target != null)
        {
            this.target.notifyParent();
        }
    }
}
