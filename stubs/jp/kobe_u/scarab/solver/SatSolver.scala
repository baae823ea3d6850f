// Stand-in for the constraint library's solver package, which no registry serves: the SAT
// solver side, written from the calls in hcpSolver.scala; Sat4j does the solving.
package jp.kobe_u.scarab.solver

import java.io.PrintWriter
import org.sat4j.core.VecInt
import org.sat4j.minisat.SolverFactory

abstract class SatSolver {
  def newVar(): Int
  def addClause(lits: Seq[Int]): Unit
  /** Throws org.sat4j.specs.TimeoutException past the time set by setTimeout. */
  def isSatisfiable(): Boolean
  /** The value of variable v in the last model. */
  def model(v: Int): Boolean
  /** A limit in seconds; negative: none. */
  def setTimeout(seconds: Int): Unit
  def printInfos(pw: PrintWriter): Unit
  def printStat(pw: PrintWriter): Unit
  def clearLearntClauses(): Unit = {}
  def nVars: Int
  def nConstraints: Int
}

/** Sat4j in this JVM; conf names one of its SolverFactory's solvers. */
class Sat4j(conf: String) extends SatSolver {
  val solver = SolverFactory.instance.createSolverByName(conf)
  def newVar() = solver.nextFreeVarId(true)
  def addClause(lits: Seq[Int]) = solver.addClause(new VecInt(lits.toArray))
  def addAtMost(lits: Seq[Int], k: Int) = solver.addAtMost(new VecInt(lits.toArray), k)
  def addExactly(lits: Seq[Int], k: Int) = solver.addExactly(new VecInt(lits.toArray), k)
  def isSatisfiable() = solver.isSatisfiable()
  def model(v: Int) = solver.model(v)
  def setTimeout(seconds: Int) = solver.setTimeout(if (seconds < 0) Int.MaxValue else seconds)
  def printInfos(pw: PrintWriter) = solver.printInfos(pw)
  def printStat(pw: PrintWriter) = solver.printStat(pw)
  override def clearLearntClauses() = solver.clearLearntClauses()
  def nVars = solver.nVars
  def nConstraints = solver.nConstraints
}
