/*
 * Carries an executor together with an integer kind; AppHelpers.get hands one out.
 */
package executor

import java.util.concurrent.Executor

class ExecutorHolder(@JvmField val executor: Executor, @JvmField val kind: Int)
