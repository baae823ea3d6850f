/*
 * Runs hcpSolver's main on edge files written to a temporary directory and checks the printed
 * output. graph writes the file and returns its path, run captures what main prints as lines, and
 * csv splits the line starting with "CSV," at its commas. Most tests pass options through
 * assertAnswers, which expects a valid cycle for the cube and none for Petersen.
 */
import org.junit.Test
import org.junit.Assert._
import java.io.{ByteArrayOutputStream, File, PrintWriter}
import scala.io.Source

class hcpSolverTest {
  val dir = java.nio.file.Files.createTempDirectory("hcp").toFile
  def graph(name: String, edges: Seq[(Int, Int)]): String = {
    val file = new File(dir, name + ".col")
    val pw = new PrintWriter(file)
    // Both counts on the p line are zero; each edge follows as its own "e a b" line.
    pw.println("c made by the test\np edge 0 0\n")
    for ((a, b) <- edges) pw.println("e " + a + " " + b)
    pw.close()
    file.getPath
  }
  /**
   * Edges of one cycle: ring(1, 4) gives (1,2), (2,3), (3,4), (4,1), where the last edge wraps
   * round by the modulo.
   */
  def ring(from: Int, n: Int) = for (i <- 0 until n) yield (from + i, from + (i + 1) % n)
  /**
   * Two 4-rings, on 1..4 and 5..8, joined by the rungs i to i + 4: 8 nodes and 12 edges.
   */
  val cubeEdges = ring(1, 4) ++ ring(5, 4) ++ (1 to 4).map(i => (i, i + 4))
  val cube = graph("cube", cubeEdges)
  /**
   * An outer 5-ring, spokes i to i + 5, and an inner pentagram 6-8-10-7-9-6.
   */
  val petersen = graph("petersen", ring(1, 5) ++ (1 to 5).map(i => (i, i + 5)) ++
    Seq((6, 8), (8, 10), (10, 7), (7, 9), (9, 6)))

  def run(args: String*): Array[String] = {
    val out = new ByteArrayOutputStream
    Console.withOut(out) { hcpSolver.main(args.toArray) }
    // Op's fields outlive the call, so flags such as -no-learn or -v from one run are set back to
    // false here.
    hcpSolver.Op.noLearn = false
    hcpSolver.Op.verbose = false
    out.toString.split("\n")
  }
  def csv(lines: Array[String]) = lines.find(_ startsWith "CSV,").get.split(",")

  /** The cube gets a cycle along its edges through every node; Petersen none, after rounds. */
  def assertAnswers(args: String*): Unit = {
    val found = run(args :+ cube: _*)
    // The cycle is printed on the line after "HC found" and repeats its start, so 8 nodes give 9
    // numbers.
    val cycle = found(found.indexOf("HC found") + 1).split(" ").map(_.toInt).toList
    val edges = cubeEdges.toSet
    assertEquals(cycle.head, cycle.last)
    assertEquals((1 to 8).toSet, cycle.toSet)
    assertEquals(9, cycle.size)
    // Each consecutive pair must be a cube edge in either direction.
    assertTrue(cycle.sliding(2) forall { case List(a, b) => edges((a, b)) || edges((b, a)) })
    assertEquals("SAT", csv(found)(4))
    val none = run(args :+ petersen: _*)
    assertTrue(none contains "HC not found")
    assertEquals("UNSAT", csv(none)(4))
    assertTrue(csv(none)(7).toInt > 1)
  }

  @Test def defaults(): Unit = {
    assertAnswers()
    val counts = csv(run(cube)).slice(5, 7).map(_.toInt)
    assertTrue(counts forall (_ > 0))
  }
  @Test def encodings(): Unit = for (bc <- Seq("pairwise", "seqcounter", "totalizer")) assertAnswers("-bc", bc)
  /** A long ring is quick to solve, so its encoding takes most of the CPU time. */
  @Test def encodingTimeIsMostOfTheCpuTime(): Unit = {
    // Columns 13 and 14 are read as encoding time and CPU time; encoding must be at least half of
    // the CPU time.
    val Array(enc, cpu) = csv(run("-bc", "seqcounter", graph("long", ring(1, 3000)))).slice(13, 15).map(_.toDouble)
    assertTrue(enc + " of " + cpu, 2 * enc >= cpu && enc > 0)
  }
  @Test def sat4jConfiguration(): Unit = assertAnswers("-sat4j", "Glucose")
  @Test def noLearning(): Unit = assertAnswers("-no-learn")
  @Test def minisat(): Unit = assertAnswers("-solver", "minisat")
  @Test def lingeling(): Unit = assertAnswers("-solver", "lingeling")
  @Test def exsat4j(): Unit = assertAnswers("-solver", "exsat4j")

  @Test def statisticsLogGrowsEachRound(): Unit = {
    val log = new File("Stats-petersen-native-sat4j-DefaultAutoErasePhaseSaving.log")
    // Deleted first so that lines left by an earlier run are not counted.
    log.delete()
    val rounds = csv(run("-v", petersen))(7).toInt
    val source = Source.fromFile(log)
    try assertEquals(rounds, source.getLines.count(_ startsWith "c starts")) finally { source.close(); log.delete() }
  }
  @Test def csvToAFile(): Unit = {
    val file = new File(dir, "out.csv")
    val line = run("-o", file.getPath, cube).find(_ startsWith "CSV,").get
    assertEquals(List(line), Source.fromFile(file).getLines.toList)
  }
  @Test def timeLimit(): Unit = {
    // An 8x8 grid joining each cell to its right and lower neighbours, with cells numbered r * 8 +
    // c + 1, so 1..64.
    val grid = for (r <- 0 until 8; c <- 0 until 8; (dr, dc) <- Seq((0, 1), (1, 0)) if r + dr < 8 && c + dc < 8)
      yield (r * 8 + c + 1, (r + dr) * 8 + c + dc + 1)
    // A second copy on 65..128 makes two separate grids.
    val grids = graph("grids", grid ++ grid.map { case (a, b) => (a + 64, b + 64) })
    assertEquals("T.O.", csv(run("-timeout", "1", grids))(4))
  }
  @Test def usage(): Unit = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    // A separate JVM lets the test read the exit status, which must be 1.
    val process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "hcpSolver", "-h", cube)
      .redirectErrorStream(true).start()
    assertTrue(Source.fromInputStream(process.getInputStream).mkString contains "Usage:")
    assertEquals(1, process.waitFor())
  }

  @Test def unknownSolverIsAnUnexpectedError(): Unit =
    assertEquals("UnexpectedError", csv(run("-solver", "no-such-solver-here", cube))(4))
  @Test def contradictionWhileEncodingIsUnsat(): Unit = {
    // The path 1-2-3 has no cycle, and the test expects UNSAT after 0 rounds.
    val result = csv(run(graph("path", Seq((1, 2), (2, 3)))))
    assertEquals(Seq("UNSAT", "0"), Seq(result(4), result(7)))
  }
  /** Three separate rings give sizes 3, 4 and 9 in one round: the median is 4. */
  @Test def medianOfCycleSizes(): Unit = {
    val result = csv(run(graph("rings", ring(1, 3) ++ ring(4, 4) ++ ring(8, 9))))
    assertEquals(Seq("1", "5", "4"), Seq(result(7), result(9), result(10)))
  }
}
