// Stand-in for the constraint library's solver package, which no registry serves: the
// encoders from integer constraints to SAT, written from the calls in hcpSolver.scala.
package jp.kobe_u.scarab.solver

import jp.kobe_u.scarab.csp._

/**
 * The order encoding: for each integer variable x with domain lo..hi, a Boolean for each
 * x <= k, lo <= k < hi, with x <= k implying x <= k + 1. encodeCSP encodes only what was
 * declared and added since its last call.
 */
class OrderEncoder(csp: CSP, satSolver: SatSolver) {
  var code = Map[Var, IndexedSeq[Int]]()
  var nVarsDone = 0
  var nConstraintsDone = 0

  def encodeCSP(): Unit = {
    csp.vars drop nVarsDone foreach encodeVar
    nVarsDone = csp.vars.size
    csp.constraints drop nConstraintsDone foreach encode
    nConstraintsDone = csp.constraints.size
  }
  def encodeVar(x: Var): Unit = {
    val (lo, hi) = csp.dom(x)
    val ps = for (k <- lo until hi) yield satSolver.newVar()
    code += x -> ps
    for (i <- 1 until ps.size) satSolver.addClause(Seq(-ps(i - 1), ps(i)))
  }
  def encode(c: Constraint): Unit = clauses(c) foreach satSolver.addClause

  /** The Boolean of x <= k, for lo <= k < hi. */
  def le(x: Var, k: Int): Int = code(x)(k - csp.dom(x)._1)
  def bounds(t: (Var, Int)): (Int, Int) = {
    val (x, a) = t
    val (lo, hi) = csp.dom(x)
    (math.min(a * lo, a * hi), math.max(a * lo, a * hi))
  }
  /** The clause of a * x < v, for v within the bounds of a * x: empty where it is false. */
  def below(x: Var, a: Int, v: Int): Seq[Int] = {
    val (lo, hi) = csp.dom(x)
    if (a > 0) {
      val k = Math.floorDiv(v - 1, a)
      if (k < lo) Seq() else Seq(le(x, k))
    } else {
      val k = -Math.floorDiv(1 - v, a) // a * x < v is x >= k
      if (k > hi) Seq() else Seq(-le(x, k - 1))
    }
  }
  /**
   * Clauses of: the sum of a * x over ts is at most r. For each value v of the first term,
   * either that term is below v or the rest is at most r - v.
   */
  def leq(ts: List[(Var, Int)], r: Int): Seq[Seq[Int]] =
    if (r >= ts.map(bounds(_)._2).sum) Seq()
    else if (r < ts.map(bounds(_)._1).sum) Seq(Seq())
    else {
      val (x, a) = ts.head
      val (m, mm) = bounds(ts.head)
      for (v <- m to mm; clause <- leq(ts.tail, r - v)) yield below(x, a, v) ++ clause
    }
  /** An Or takes one literal from each part: the part's clause, or a new Boolean implying it. */
  def clauses(c: Constraint): Seq[Seq[Int]] = c match {
    case Le(t) => leq(t.coef.toList, -t.const)
    case Eq(t) => leq(t.coef.toList, -t.const) ++ leq(t.coef.toList map { case (x, a) => (x, -a) }, t.const)
    case Or(cs) => Seq(cs flatMap { part =>
      clauses(part) match {
        case Seq(clause) => clause
        case cls =>
          val p = satSolver.newVar()
          cls foreach { clause => satSolver.addClause(-p +: clause) }
          Seq(p)
      }
    })
  }
  /** Each variable's value in the last model: the least k with x <= k, else hi. */
  def decode(): Map[Var, Int] = code map { case (x, ps) =>
    val (lo, hi) = csp.dom(x)
    val i = ps indexWhere satSolver.model
    x -> (if (i < 0) hi else lo + i)
  }
}

/**
 * With Sat4j, a sum of 0-1 variables compared with a constant becomes Sat4j's own cardinality
 * constraint; the rest, and everything for other SAT solvers, is encoded as by OrderEncoder.
 */
class NativeEncoder(csp: CSP, satSolver: SatSolver) extends OrderEncoder(csp, satSolver) {
  def isCardinality(t: Term) = t.coef forall { case (x, a) => a == 1 && csp.dom(x) == ((0, 1)) }
  def ones(t: Term) = t.coef.keys.toSeq map { x => -le(x, 0) }
  override def encode(c: Constraint): Unit = (satSolver, c) match {
    case (s: Sat4j, Le(t)) if isCardinality(t) => s.addAtMost(ones(t), -t.const)
    case (s: Sat4j, Eq(t)) if isCardinality(t) => s.addExactly(ones(t), -t.const)
    case _ => super.encode(c)
  }
}

class Solver(csp: CSP, satSolver: SatSolver, encoder: OrderEncoder) {
  var solution = Map[Var, Int]()
}
