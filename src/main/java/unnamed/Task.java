/*
 * A unit of work run by ImageCache.runTask for task key entries; run may throw, and that caller
 * drops the exception.
 */
package unnamed;

public abstract class Task
{

    public abstract void run() throws Exception;
}
