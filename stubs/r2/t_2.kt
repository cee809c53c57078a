// Stand-in for a marker interface of the telemetry runtime.
package r2

interface t_2
