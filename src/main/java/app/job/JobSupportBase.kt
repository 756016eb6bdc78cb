package app.job

/**
 * Abstract [JobNode] subclass that declares no members of its own.
 */
public abstract class JobSupportBase : JobNode()
