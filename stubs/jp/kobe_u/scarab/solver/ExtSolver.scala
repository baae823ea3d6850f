// Stand-in for the constraint library's solver package, which no registry serves: external
// SAT solvers run on a DIMACS CNF file, written from the calls in hcpSolver.scala.
package jp.kobe_u.scarab.solver

import java.io.{File, PrintWriter}
import java.lang.ProcessBuilder.Redirect
import java.util.concurrent.TimeUnit.SECONDS
import scala.io.Source

/** Keeps its clauses and runs `command in.cnf out`, which writes MiniSat's answer to out. */
class ExtSolver(command: String) extends SatSolver {
  var nVars = 0
  var clauses = Vector[Seq[Int]]()
  var timeout = -1
  var trues = Set[Int]()
  var time = 0.0
  def newVar() = { nVars += 1; nVars }
  def addClause(lits: Seq[Int]) = clauses :+= lits
  def model(v: Int) = trues(v)
  def setTimeout(seconds: Int) = timeout = seconds
  def printInfos(pw: PrintWriter) = pw.println("c command: " + command)
  def printStat(pw: PrintWriter) = {
    pw.println("c variables: " + nVars)
    pw.println("c clauses: " + nConstraints)
    pw.println("c time: " + time + "s")
  }
  def nConstraints = clauses.size

  def isSatisfiable(): Boolean = {
    val cnf = File.createTempFile("hcp", ".cnf")
    val out = File.createTempFile("hcp", ".out")
    val pw = new PrintWriter(cnf)
    pw.println("p cnf " + nVars + " " + clauses.size)
    clauses foreach { clause => pw.println(clause.mkString("", " ", " 0")) }
    pw.close()
    val start = System.currentTimeMillis
    val process = run(command.trim.split("\\s+") :+ cnf.getPath, out)
    val done = if (timeout < 0) { process.waitFor(); true } else process.waitFor(timeout, SECONDS)
    time = (System.currentTimeMillis - start) / 1000.0
    if (!done) process.destroyForcibly()
    val source = Source.fromFile(out)
    val answer = try source.getLines.toList finally source.close()
    cnf.delete()
    out.delete()
    if (!done) throw new org.sat4j.specs.TimeoutException()
    read(answer)
  }
  def run(args: Seq[String], out: File): Process =
    new ProcessBuilder(args :+ out.getPath: _*).redirectOutput(Redirect.DISCARD).redirectError(Redirect.INHERIT).start()
  def read(answer: List[String]): Boolean = answer match {
    case "SAT" :: model :: _ =>
      trues = model.split(" ").map(_.toInt).toSet
      true
    case "UNSAT" :: _ => false
    case _ => sys.error(command + " gave no answer")
  }
}

/** Runs `command in.cnf`, which answers on its output in the SAT-competition form. */
class ExtSolverNoOutFile(command: String) extends ExtSolver(command) {
  override def run(args: Seq[String], out: File): Process =
    new ProcessBuilder(args: _*).redirectOutput(out).redirectError(Redirect.INHERIT).start()
  override def read(answer: List[String]): Boolean = {
    trues = answer.filter(_.startsWith("v ")).flatMap(_.trim.split("\\s+").tail).map(_.toInt).toSet
    if (answer contains "s SATISFIABLE") true
    else if (answer contains "s UNSATISFIABLE") false
    else sys.error(command + " gave no answer")
  }
}

/** Sat4j's own launcher in a separate JVM: `java <jvmOptions> -jar <jar> <conf> in.cnf`. */
class ExtSat4j(jar: String, options: String, jvmOptions: String, conf: String, verbose: Boolean)
    extends ExtSolverNoOutFile("java " + jvmOptions + " -jar " + jar + " " + options + " " + conf) {
  override def read(answer: List[String]): Boolean = {
    if (verbose) answer foreach println
    super.read(answer)
  }
}
