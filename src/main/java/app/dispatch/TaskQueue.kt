package app.dispatch

import app.concurrent.LockFreeTaskQueue

/**
 * A queue of [SchedulerTask] instances.
 */
class TaskQueue : LockFreeTaskQueue<SchedulerTask>(false)
