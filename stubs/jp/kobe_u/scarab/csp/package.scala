// Stand-in for the constraint library's csp package, which no registry serves: written from
// the calls in hcpSolver.scala.
package jp.kobe_u.scarab

package object csp {
  /** Lets a Symbol name a variable, as in 'arc(1, 2). */
  implicit def symbol2var(s: Symbol): Var = Var(s.name, Seq())
}
