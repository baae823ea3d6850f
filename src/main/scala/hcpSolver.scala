/*
 * Decides whether an undirected graph has a Hamiltonian cycle by encoding it as a CSP and solving
 * it with a SAT solver through the Scarab library. main reads the options into local settings and
 * the shared Op flags, then builds an HCPSolver. runHCPsolver parses the graph, lets define post
 * one-in/one-out constraints on directed arc variables, and calls solve. solve repeatedly solves
 * and splits the model into disjoint cycles; if there is more than one cycle, it forbids each one
 * and re-encodes incrementally. Counters kept in solver fields feed the final CSV line.
 */
import scala.io.Source
import jp.kobe_u.scarab.csp._
import jp.kobe_u.scarab.solver._
import java.lang.management.ManagementFactory
import scala.concurrent._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._


object hcpSolver {
  /**
   * Read from the JVM system property when it is set; only the exsat4j branch of satSolver uses
   * it.
   */
  val path2sat4j = sys.props.getOrElse("sat4j.jar", "/Users/someuser/prog/sat2014hcp/org.sat4j.core.jar")
  /**
   * Graph
   * adjacent(i): returns the set of adjacent nodes of i.
   * adjacentEdge(i): returns the set of adjacent edges of i.
   */
  case class Graph(var nodes: Set[Int]=Set(), var edges: Set[(Int, Int)]=Set()) {
    /**
     * Puts an undirected pair in canonical order, so (3,1) and (1,3) both become (1,3) and the
     * edges set holds each edge once.
     */
    def edge(n1: Int, n2: Int) = if (n1 < n2) (n1, n2) else (n2, n1)
    /**
     * Filled only by addEdge, so a node added through addNode alone has no entry here.
     */
    private var adjacentMap = Map[Int, Set[Int]]()
    private def addAdjacent(n1: Int, n2: Int) {
      adjacentMap += n1 -> (adjacentMap.getOrElse(n1, Set()) + n2)
    }
    def addNode(n1: Int) {
      nodes += n1
    }
    def addEdge(n1: Int, n2: Int) {
      // Self-loops are dropped: "e 2 2" adds node 2 but no edge.
      if (n1 != n2) {
        edges += edge(n1, n2)
        addAdjacent(n1, n2)
        addAdjacent(n2, n1)
      }
    }
    /**
     * Map apply throws NoSuchElementException for a node with no recorded edge.
     */
    def adjacent(n: Int) = adjacentMap(n)
    def adjacentEdge(n: Int) = adjacent(n) map { edge(n, _) }
  }

  /**
   * Parsing DIMACS format file
   */
  object Graph {
    /**
     * Only trimmed lines that fully match "e n1 n2" are used, and every other line is ignored, so
     * the node set comes only from edge endpoints.
     */
    def parse(source: Source) = {
      var graph = Graph()
      //   e 1 2 (node 1 and 2 are adjacent)
      val re_edge = """e\s+(\d+)\s+(\d+)""".r
      source.getLines.map{_.trim}.foreach{
        line => line match {
          case re_edge(s1, s2) =>
            val n1 = s1.toInt
            graph.addNode(n1)
            val n2 = s2.toInt
            graph.addNode(n2)
            graph.addEdge(n1, n2)
          case "" =>
          case _ =>
        }
      }
      graph
    }
  }
  /**
   * hcpSolver Options
   */
  object Op {
    /**
     * Only honoured when the solver name is exactly "sat4j".
     */
    var noLearn = false
    var verbose = false
    /**
     * Becomes part of the statistics log file name.
     */
    var instance = "default"
  }

  /**
   * HCPSolver class
   * @param encName: Binary Constraint Encoding {native, pairwise, seqcounter, totalizer}
   * @param satName: SAT solver {sat4j, minisat22-path, etc}
   */
  class HCPSolver(encName:String, satName: String, Sat4jConf: String) {
    /**
     * iteration and count are reset by solve, while sizes and numsFound keep growing across calls.
     */
    var iteration = 0
    var count = 0
    var sizes = Seq[Int]()
    var numsFound = Seq[Int]()
    var graph: Graph = null
    val csp = new CSP()
    val satSolver: SatSolver = satName match {
      case "sat4j" | "Sat4j" => new Sat4j(Sat4jConf)
      case "exsat4j" | "Exsat4j" | "exSat4j" | "ExSat4j" =>
        new ExtSat4j(path2sat4j, "",  "-Xmx4g -Xms4g", Sat4jConf, verbose = false)
      case "lingeling" | "Lingeling" => new ExtSolverNoOutFile("lingeling --plain=1")
      // Any other name is passed on as an external solver command.
      case _ => new ExtSolver(satName)
    }
    val encoder: OrderEncoder = encName match {
      case "native" =>
        new NativeEncoder(csp, satSolver)
      case _ =>
        new OrderEncoder(csp, satSolver)
    }
    val solver = new Solver(csp, satSolver, encoder)
    /**
     * A name not listed here raises a MatchError when define first calls this.
     */
    def BC(xs: Seq[Var]): Term = encName match {
      case "pairwise" | "native" => Pairwise(xs)
      case "seqcounter" => SeqCounter(xs, 1)
      case "totalizer" => Totalizer(xs)
    }
    def Pairwise(xs: Seq[Var]): Term = Sum(xs)
    /**
     * Splits the list in half recursively and sums each half in an auxiliary 0..1 variable, so
     * each half carries at most one true arc. With five variables, the halves are 2 and 3, and the
     * 3 splits again into 1 and 2.
     */
    def Totalizer(xs: Seq[Var]): Term = if (xs.size < 3) Sum(xs) else {
      val (xs1, xs2) = xs.splitAt(xs.size / 2)
      val a = this.csp.int(Var(), 0, 1)
      val b = this.csp.int(Var(), 0, 1)
      this.csp.add(a === Totalizer(xs1))
      this.csp.add(b === Totalizer(xs2))
      a + b
    }
    /**
     * ss(i) is the prefix sum of xs(0..i), with its domain capped at min(i+1, bound). With bound
     * 1, every prefix holds at most one true arc. xs must be non-empty because of xs(0).
     */
    def SeqCounter(xs: Seq[Var], bound: Int): Term = {
      val ss = for (i <- 0 until xs.size) yield this.csp.int(Var(), 0, List(i + 1, bound).min)
      this.csp.add(ss(0) === xs(0))
      for (i <- 1 until xs.size) {
        this.csp.add(ss(i) === xs(i) + ss(i-1))
      }
      ss(xs.size - 1)
    }
    /**
     * Produces disjoint directed cycles that cover every node: each edge gets two 0/1 arcs, at
     * most one of which can be used, and each node needs exactly one incoming and one outgoing
     * arc. The <= 1 constraint also rules out 2-cycles.
     */
    def define: Unit = {
      for((n1, n2) <- graph.edges) {
        csp.int('arc(n1, n2), 0, 1)
        csp.int('arc(n2, n1), 0, 1)
        csp.add(('arc(n1, n2) + 'arc(n2, n1)) <= 1)
      }
      for(n1 <- graph.nodes) {
        val nodes = graph.adjacent(n1).toSeq
        csp.add(BC(nodes map (i => 'arc(i, n1))) === 1)
        csp.add(BC(nodes map (i => 'arc(n1, i))) === 1)
      }
    }

    /**
     * Follows the single outgoing arc from node until it returns to initial, prepending as it
     * goes. With arcs 1→2, 2→3 and 3→1, it returns 1::3::2::1, which is the traversal reversed
     * with the start repeated. The .get depends on the exactly-one-outgoing constraint.
     */
    def getCycle(node: Int, initial: Int, cycle: List[Int]): List[Int] = {
      val next = (graph.adjacent(node) find (node2 =>
        solver.solution('arc(node, node2)) > 0)).get
      if (next == initial) next :: cycle
      else getCycle(next, initial, next :: cycle)
    }

    /**
     * The degree constraints put each node on exactly one cycle, so removing a cycle's nodes and
     * starting again from any remaining node visits each cycle once.
     */
    def getCycles: Set[List[Int]] = {
      var set = Set[List[Int]]()
      var nodes = graph.nodes
      while(! nodes.isEmpty) {
        val node = nodes.head
        val cycle = getCycle(node, node, List(node))
        set += cycle
        nodes --= cycle
      }
      set
    }

    /**
     * Returns the Hamiltonian cycle, if found, together with the CPU nanoseconds spent on the
     * first encoding.
     */
    def solve(timeout: Int): (Option[List[Int]], Long) = {
      iteration = 0
      count = 0
      var result: Option[List[Int]] = None
      val threadMXBean = ManagementFactory.getThreadMXBean()
      var enctime1: Long = 0
      // Encoding runs in a future so that it can be bounded by the timeout. Its CPU time is
      // sampled on the thread that runs it.
      val encoding = future {
        enctime1 = threadMXBean.getCurrentThreadCpuTime()
        encoder.encodeCSP()
        threadMXBean.getCurrentThreadCpuTime()
      }
      var enctime2: Long = 0
      try {
        // A negative timeout waits without limit. An encoding timeout is rethrown as the Sat4j
        // TimeoutException, which runHCPsolver reports as "T.O.".
        enctime2 = Await.result(encoding, if (timeout < 0) Duration.Inf else Duration(timeout, SECONDS))
      } catch {
        case ex : scala.concurrent.TimeoutException => {
          println("Timeout while encoding.")
          throw new org.sat4j.specs.TimeoutException()
        }
      }
      // Taken after encoding, so passed does not include the encoding time.
      val startTime = System.currentTimeMillis
      satSolver.setTimeout(timeout)
      // The loop ends with a cycle in result, or with None once the solver reports unsatisfiable.
      while(result==None && satSolver.isSatisfiable()) {
        solver.solution = encoder.decode()
        // collect statistical information of the current SAT solver.
        def verbose(): Unit = {
          // The file is opened in append mode, so each iteration adds one more block of
          // statistics.
          val file = "Stats-" + Op.instance +  "-" + encName + "-" + satName + "-" + Sat4jConf +  ".log"
          val pw = new java.io.PrintWriter(new java.io.BufferedWriter(new java.io.FileWriter(new java.io.File(file), true)))
          satSolver.printInfos(pw)
          satSolver.printStat(pw)
          pw.flush()
          pw.close()
        }
        if (Op.verbose) verbose()
        if (satName == "sat4j" && Op.noLearn) {
          satSolver.clearLearntClauses()
        }
        def isHamiltonian(cycle: List[Int]): Boolean = {
          // Check if it is a Hamiltonian
          val b1 = (cycle.sliding(2).toList forall
            (edge => graph.adjacent(edge(0)).contains(edge(1))))
          // The cycle list repeats its start node, so a tour over n nodes has n + 1 entries.
          val b2 = (cycle.size - 1 == graph.nodes.size)
          b1 && b2
        }
        // Because getCycle lists nodes in reverse, each pair (a,b) here stands for the traversed
        // arc b→a.
        def arcs(cycle: List[Int]) = cycle.sliding(2).toList map { edge => (edge(0), edge(1)) }
        val cycles = this.getCycles
        iteration += 1
        count += cycles.size
        numsFound = numsFound :+ cycles.size
        // The size minus one is the number of distinct nodes in the cycle.
        val ss = cycles.toSeq.map(cycle => cycle.size - 1)
        sizes ++= ss

        val passed = ((System.currentTimeMillis - startTime) / 1000).toInt
        println(ss.sorted.mkString("cSizes,", ",", ""))
        println("Iteration " + iteration + ": " + cycles.size + " cycles are found (" + count + " cycles in total) " + passed + "sec passed.")
        // One cycle that covers every node is a Hamiltonian cycle.
        if (cycles.size == 1) {
          result = Some(cycles.head)
          assert( isHamiltonian(result.get) , "Incorrect hamiltonian is found. Error.")
        } else {
          // For each subcycle, one clause says not all of its arcs may hold in one orientation,
          // and another clause covers the reverse orientation. For the list 1::3::2::1, the first
          // clause is arc(1,3)<=0 ∨ arc(3,2)<=0 ∨ arc(2,1)<=0.
          for(cycle <- cycles) {
            val arcs1 = for((n1, n2) <- arcs(cycle)) yield 'arc(n1, n2) <= 0
            csp.add(Or(arcs1))
            val arcs2 = for((n1, n2) <- arcs(cycle)) yield 'arc(n2, n1) <= 0
            csp.add(Or(arcs2))
          }
        }
        // For a 60 s limit with passed 20, the solver gets 40 s for the next round.
        if(timeout > 0){
          if(timeout < passed) {
            println("Timeout while iterations.")
            throw new org.sat4j.specs.TimeoutException("Timeout while iterations")
          }
          val remain = timeout - passed
          satSolver.setTimeout(remain)
        } else {
          satSolver.setTimeout(-1)
        }
        // encode the newly added constraints
        encoder.encodeCSP()
      }
      (result, enctime2 - enctime1)
    }
    def runHCPsolver(file: String, timeout: Int, outFile: String): Unit = {
      var result = ""
      val threadMXBean = ManagementFactory.getThreadMXBean()
      val t1 = threadMXBean.getCurrentThreadCpuTime()
      val source = scala.io.Source.fromFile(file)
      // The source is closed even when parsing throws.
      this.graph = try Graph.parse(source) finally source.close()
      // Must run after graph is set and before solve encodes the CSP.
      define
      var enc_time = "0.0"
      var enc_cpu: Long = 0
      try {
        val (hamiltonian, usedInEncoding) = solve(timeout)
        enc_cpu = usedInEncoding
        // Converts nanoseconds to seconds.
        enc_time = "%.2f".format(usedInEncoding / math.pow(10, 9))

        hamiltonian match {
          case None => {
            println("HC not found")
            result = "UNSAT"
          }
          case _ => {
            result = "SAT"
            println("HC found")
            println(hamiltonian.get.mkString(" "))
          }
        }
      } catch {
        case ex: java.util.concurrent.TimeoutException => {
          result = "T.O."
        }
        case ex: org.sat4j.specs.TimeoutException => {
          result = "T.O."
        }
        // Reported as UNSAT because the constraints contradict each other outright.
        case ex: org.sat4j.specs.ContradictionException =>
          result = "UNSAT"
        case ex: OutOfMemoryError => {
          result = "M.O."
        }
        case e => {
          result = "UnexpectedError"
          println(e)
        }
      }
      val t3 = threadMXBean.getCurrentThreadCpuTime()
      // The first encoding ran on another thread, so its CPU time is added to this thread's.
      val cpu_time = "%.2f".format((t3 - t1 + enc_cpu) / math.pow(10, 9))
      val fileName = file.split('/').last

      var average = 0
      var median = 0
      var popVariance = 0
      var aveNumsFound = 0
      try {
        // Uses integer arithmetic. With no recorded cycles, the division throws, and this
        // statistic and the ones after it stay 0.
        average = sizes.sum/sizes.size
        median = sizes.sorted.apply(sizes.size / 2)
        popVariance = sizes.map{(i: Int) => (average - i) * (average - i)}.sum / sizes.size
        aveNumsFound = numsFound.sum / numsFound.size
      } catch {
        case e: java.lang.ArithmeticException => println(e)
        case err => {
          println(err)
        }
      }
      val log = Seq("CSV", fileName,
                    graph.nodes.size.toString, graph.edges.size.toString,
                    result, satSolver.nVars.toString, satSolver.nConstraints.toString,
                    iteration.toString, count.toString,
                    average.toString, median.toString, popVariance.toString, aveNumsFound.toString,
                    enc_time, cpu_time,
                    satName, encName)
      // output format
      outFile match {
        // "default" prints to standard output only; any other value also overwrites the named file
        // with the same line.
        case "default" => println(log.mkString(","))
        case outFile =>
          println(log.mkString(","))
          val out = new java.io.PrintWriter(outFile)
          out.println(log.mkString(","))
          out.flush()
          out.close()
      }
    }
  }

  /**
   * Main
   */
  def main(args: Array[String]) {
    val version = "3.0"
    println("Scarab-HCP-Solver Version " + version)
    var BCEncoder = "native"
    var SATSolver = "sat4j"
    var Sat4jConf = "DefaultAutoErasePhaseSaving"
    var OutputFile = "default"
    var Timeout = -1
    var help = false

    // Consumes known flags from the front and returns what is left at the first unrecognised
    // token. For example, "-bc totalizer g.col" sets BCEncoder and returns List("g.col").
    def parseOptions(arguments: List[String]) : List[String] = {
      arguments match {
        case "-h"::left  =>
          help = true
          parseOptions(left)
        case "-o"::outfile::left  =>
          OutputFile = outfile
          parseOptions(left)
        case "-bc"::encoder::left  =>
          BCEncoder = encoder
          parseOptions(left)
        case "-solver"::solver::left =>
          SATSolver = solver
          parseOptions(left)
        case "-sat4j"::conf::left =>
          Sat4jConf = conf
          parseOptions(left)
        case "-no-learn"::left =>
          Op.noLearn = true
          parseOptions(left)
        case "-v"::left =>
          Op.verbose = true
          parseOptions(left)
        case "-timeout"::to::left  =>
          // A non-numeric value throws NumberFormatException.
          Timeout = to.toInt
          parseOptions(left)
        case _ => arguments
      }
    }
    def showOptions(): Unit = {
      println("\t-h                  : show this help")
      println("\t-o < file>           : output logs to < file>")
      println("\t-bc <BCmethod>      : use <BCmethod>: pairwise, seqcounter, totalizer")
      println("\t-solver <SATSolver> : use <SATSolver>: sat4j, exsat4j, lingeling, minisat etc")
      println("\t-timeout <Int>      : set timeout to <Int> seconds")
    }
    var InputFile = ""
    parseOptions(args.toList) match {
      // Accepts only a single leftover argument, and only when -h was not given.
      case List(file) if help == false => InputFile = file
      case _ =>
        println("Usage: ./scala -cp scarab-<version>.jar:HCP.jar hcpSolver [options] [inputFile]")
        showOptions()
        println("Example: ./scala -cp scarab-v1-0-8.jar:HCP.jar 1-FullIns_3.col")
        System.exit(1)
    }
    // Strips the directory and the last extension: "dir/a.b.col" becomes "a.b".
    Op.instance = InputFile.split('/').last.split('.').dropRight(1).mkString(".")

    val sol = new HCPSolver(BCEncoder, SATSolver, Sat4jConf)
    sol.runHCPsolver(InputFile, Timeout, OutputFile)
  }
}
