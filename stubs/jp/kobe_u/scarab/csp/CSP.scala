// Stand-in for the constraint library's csp package, which no registry serves: integer
// variables, linear terms and constraints, written from the calls in hcpSolver.scala.
package jp.kobe_u.scarab.csp

/** A linear expression: the sum of coef(x) * x over its variables, plus const. */
trait Term {
  def coef: Map[Var, Int]
  def const: Int
  def +(t: Term): Term =
    Linear(t.coef.foldLeft(coef) { case (m, (x, a)) => m + (x -> (m.getOrElse(x, 0) + a)) }, const + t.const)
  def ===(t: Term): Constraint = Eq(minus(t))
  def ===(c: Int): Constraint = Eq(Linear(coef, const - c))
  def <=(t: Term): Constraint = Le(minus(t))
  def <=(c: Int): Constraint = Le(Linear(coef, const - c))
  private def minus(t: Term): Term = this + Linear(t.coef map { case (x, a) => x -> -a }, -t.const)
}

case class Linear(coef: Map[Var, Int], const: Int) extends Term

/** A variable: the same name and indices give the same variable. */
case class Var(name: String, is: Seq[Int]) extends Term {
  def coef = Map(this -> 1)
  def const = 0
  def apply(js: Int*) = Var(name, is ++ js)
}

object Var {
  private var count = 0
  /** A fresh variable at each call. */
  def apply(): Var = { count += 1; Var("_" + count, Seq()) }
}

object Sum {
  def apply(xs: Seq[Term]): Term = xs.foldLeft(Linear(Map(), 0): Term)(_ + _)
}

trait Constraint
/** t <= 0 */
case class Le(t: Term) extends Constraint
/** t == 0 */
case class Eq(t: Term) extends Constraint
case class Or(cs: Seq[Constraint]) extends Constraint

/** Variables and constraints in the order they were given; both may grow between solves. */
class CSP {
  var vars = IndexedSeq[Var]()
  var dom = Map[Var, (Int, Int)]()
  var constraints = IndexedSeq[Constraint]()
  def int(x: Var, lo: Int, hi: Int): Var = {
    vars :+= x
    dom += x -> (lo, hi)
    x
  }
  def add(c: Constraint): Unit = constraints :+= c
}
