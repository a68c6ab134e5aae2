/*
 * Tests a random XML expression generator in two ways: by calling Generateur's constructor and
 * generer on a PrintWriter, and by running its main in a child JVM with command-line options. The
 * child-process path goes through lancer, which records the exit code, stdout and stderr. sortie
 * then expects success, and assertErreur expects failure. Output is parsed with namespace-aware
 * DOM helpers: racine checks the root, fils lists element children, profondeur measures operator
 * depth and feuilles collects leaf texts. The -o test writes into the TemporaryFolder, which the
 * rule provides fresh for each test.
 */
package expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GenerateurTest {

	/**
	 * Namespace URI that the root and every leaf lookup must match; it is only compared as a
	 * string, never fetched.
	 */
	private static final String NS = "http://www.expression.org";

	@Rule
	public TemporaryFolder dossier = new TemporaryFolder();

	/** Ce que main a écrit et rendu, lancé dans une JVM fille comme par un utilisateur */
	private static class Resultat {
		int code;
		String sortie;
		String erreur;
	}

	/**
	 * Reuses the running JVM's java binary and classpath so the child finds the compiled
	 * Generateur; file.encoding is forced to UTF-8 to match the UTF-8 decoding of both streams
	 * below.
	 */
	private static Resultat lancer(String... options) throws Exception {
		List<String> commande = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "expression.Generateur"));
		commande.addAll(List.of(options));
		Process p = new ProcessBuilder(commande).start();
		Resultat r = new Resultat();
		r.sortie = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		r.erreur = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		// waitFor comes after both streams are read to the end, so the exit code belongs to a
		// finished process.
		r.code = p.waitFor();
		return r;
	}

	/** Ce que main écrit sur la sortie standard, quand il réussit */
	private static String sortie(String... options) throws Exception {
		Resultat r = lancer(options);
		// Passes stderr as the assertion message, so a failed run shows what main printed.
		assertEquals(r.erreur, 0, r.code);
		return r.sortie;
	}

	private static void assertErreur(Resultat r, String message) {
		// A failing run must exit with 1 and leave stdout empty, so no partial XML is emitted
		// before the error.
		assertEquals(r.erreur, 1, r.code);
		assertEquals("", r.sortie);
		assertTrue(r.erreur, r.erreur.contains(message));
	}

	/** L'élément expr du document, dans son espace de noms */
	private static Element racine(String xml) throws Exception {
		DocumentBuilderFactory fabrique = DocumentBuilderFactory.newInstance();
		fabrique.setNamespaceAware(true);
		Element expr = fabrique.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		assertEquals(NS, expr.getNamespaceURI());
		assertEquals("expr", expr.getLocalName());
		return expr;
	}

	private static List<Element> fils(Element e) {
		List<Element> fils = new ArrayList<>();
		for (Node n = e.getFirstChild() ; n != null ; n = n.getNextSibling()) {
			if (n instanceof Element) {
				fils.add((Element) n);
			}
		}
		return fils;
	}

	/** La profondeur d'opérateurs sous e (0 pour une feuille) */
	private static int profondeur(Element e) {
		// Starting at -1 makes a leaf return 0; an op with two leaf children gets max 0 and
		// returns 1.
		int max = -1;
		for (Element f : fils(e)) {
			max = Math.max(max, profondeur(f));
		}
		return max + 1;
	}

	/** Le texte de chaque élément nom du document */
	private static List<String> feuilles(Element expr, String nom) {
		List<String> textes = new ArrayList<>();
		// Searches all descendants in document order, so leaves at every depth are collected.
		NodeList elements = expr.getElementsByTagNameNS(NS, nom);
		for (int i = 0 ; i < elements.getLength() ; i++) {
			textes.add(elements.item(i).getTextContent());
		}
		return textes;
	}

	@Test
	public void genererEcritUneExpression() throws Exception {
		StringWriter texte = new StringWriter();
		new Generateur(3, "XYZ", 50, new PrintWriter(texte)).generer();
		String xml = texte.toString();
		// Checks the indentation: the op element starts on a new line, two spaces under expr.
		assertTrue(xml, xml.contains("\n  <op val=\""));
		// Validates against the schema on the test classpath before any DOM check.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(getClass().getResource("/expression.xsd"))
				.newValidator().validate(new StreamSource(new StringReader(xml)));
		Element expr = racine(xml);
		assertEquals(1, fils(expr).size());
		Element op = fils(expr).get(0);
		assertEquals("op", op.getLocalName());
		// The depth passed to the constructor is only checked as an upper bound here; the -p 1
		// test checks it exactly.
		assertTrue(profondeur(op) <= 3);
		for (String v : feuilles(expr, "var")) {
			assertTrue(v, v.length() == 1 && "XYZ".contains(v));
		}
		for (String c : feuilles(expr, "cons")) {
			int n = Integer.parseInt(c);
			// Constants must fall in the signed byte range.
			assertTrue(c, n >= -128 && n <= 127);
		}
	}

	@Test
	public void optionOEcritDansLeFichier() throws Exception {
		File fichier = new File(dossier.getRoot(), "f.xml");
		// With -o, stdout stays empty and the document goes to the file instead.
		assertEquals("", sortie("-o", fichier.getPath(), "-p", "2"));
		assertEquals("op", fils(racine(Files.readString(fichier.toPath()))).get(0).getLocalName());
	}

	@Test
	public void optionOErreurs() throws Exception {
		// The parent directory absent does not exist in the temporary folder, so the file cannot
		// be created.
		String nom = new File(dossier.getRoot(), "absent/f.xml").getPath();
		assertErreur(lancer("-o", nom), "Impossible de créer le fichier " + nom);
		// An option with no argument after it gives the usage text and exit code 1.
		assertErreur(lancer("-o"), "Usage :");
	}

	@Test
	public void optionPFixeLaProfondeur() throws Exception {
		Element op = fils(racine(sortie("-p", "1"))).get(0);
		assertEquals("op", op.getLocalName());
		// Depth 1 means one op whose two children are both leaves.
		assertEquals(2, fils(op).size());
		assertEquals(1, profondeur(op));
	}

	@Test
	public void optionPErreurs() throws Exception {
		assertErreur(lancer("-p", "0"), "La profondeur doit être strictement positive");
		assertErreur(lancer("-p", "x"), "La profondeur doit être un entier strictement positif");
		assertErreur(lancer("-p"), "Usage :");
	}

	@Test
	public void optionVFixeLesVariables() throws Exception {
		List<String> variables = feuilles(racine(sortie("-v", "Q", "-c", "0", "-p", "3")), "var");
		// Requiring at least one var keeps the loop below from passing on an empty list.
		assertFalse(variables.isEmpty());
		for (String v : variables) {
			assertEquals("Q", v);
		}
	}

	@Test
	public void optionVErreurs() throws Exception {
		assertErreur(lancer("-v", "ab"), "Les varibales sont des caractères dans l'intervalle A-Z.");
		assertErreur(lancer("-v"), "Usage :");
	}

	@Test
	public void optionCFixeLaProportionDeConstantes() throws Exception {
		Element expr = racine(sortie("-c", "100", "-p", "3"));
		// At 100 % no var may appear, and at least one cons must appear.
		assertTrue(feuilles(expr, "var").isEmpty());
		assertFalse(feuilles(expr, "cons").isEmpty());
	}

	@Test
	public void proportionsZeroEtCentExcluentConstantesOuVariables() {
		// Mille documents de profondeur 20 : quelques milliers de feuilles
		for (int proportion : new int[] {0, 100}) {
			StringWriter texte = new StringWriter();
			Generateur generateur = new Generateur(20, "AB", proportion, new PrintWriter(texte));
			// The same generator writes all thousand documents into one writer, so a single
			// contains check covers them all.
			for (int i = 0 ; i < 1000 ; i++) {
				generateur.generer();
			}
			// The check is on raw text, so it matches only the tag written without a prefix or
			// attributes.
			assertFalse(proportion + " %", texte.toString().contains(proportion == 0 ? "<cons>" : "<var>"));
		}
	}

	@Test
	public void optionCErreurs() throws Exception {
		assertErreur(lancer("-c", "101"), "La proportion de constantes doit être comprise entre 0 et 100.");
		assertErreur(lancer("-c", "x"), "La proportion de constantes doit être un entier.");
		assertErreur(lancer("-c"), "Usage :");
	}

	@Test
	public void optionHEtOptionInconnue() throws Exception {
		// -h succeeds with exit code 0 but prints the usage on stderr, not stdout; an unknown
		// option such as -x fails with code 1.
		Resultat r = lancer("-h");
		assertEquals(0, r.code);
		assertEquals("", r.sortie);
		assertTrue(r.erreur, r.erreur.contains("java -jar gen.jar [-h]"));
		assertErreur(lancer("-x"), "Usage :");
	}
}
