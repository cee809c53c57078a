// Stand-in for kotlinx.coroutines' SupervisorJob() under its short name.
package w3

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

fun u0_2(): CompletableJob = SupervisorJob()
