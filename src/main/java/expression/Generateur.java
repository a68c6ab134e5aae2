/*
 * Writes a random arithmetic expression tree as an indented XML document. Inner nodes are binary
 * operators +, - or *, and leaves are signed integer constants or one-letter variables. main reads
 * and checks the command-line options, then builds a Generateur whose generer writes the header,
 * the root expression and the closing tag to the shared PrintWriter. genererExpr either writes a
 * leaf or calls genererOp, which writes an op element and calls genererExpr twice for its
 * operands, passing indentation level and remaining depth down as arguments.
 */
package expression;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Random;

/**
 * Générateur d'expressions binaires
 */
public class Generateur {
    
    private static final int TAB  = 2; // nombre de blancs par tabulation
    private static final String OPERATEURS = "+-*";
    /**
     * Constants are drawn in -128..127: nextInt(256) gives 0..255, then 128 is subtracted.
     */
    private static final int INTERVALLE_CONSTANTES = 128;
    private static final int PROPORTION_CONSTANTES_DEFAUT = 75;
    private static final int PROFONDEUR_DEFAUT = 20;
    private static final String VARIABLES_DEFAUT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** proportion de constantes par rapport aux variables, en pourcent (100 => que des constantes) */
    private final int proportionConstantes;
    /**
     * Upper bound on the nesting depth of op elements; a value of 0 would yield a single leaf.
     */
    private final int profondeur;
    private final String variables;
    
    /** Le générateur de nombre aléatoire */
    private final Random alea = new Random();

    /** Là où l'on écrit l'expression */
    private final PrintWriter out;

    public Generateur(int profondeur, String variables, int proportionConstantes, PrintWriter out) {
		this.profondeur = profondeur;
		this.variables = variables;
		this.proportionConstantes = proportionConstantes;
		this.out = out;
	}
    
    private char randomChar(String vals){
    	// Picks one character uniformly; an empty string makes nextInt throw, which main prevents
    	// unless only constants can be drawn.
    	return vals.charAt(alea.nextInt(vals.length()));
    }
    
    private void genererNiveau(int niveau){
		// Each level adds TAB spaces, so level 3 is indented by 6.
		for (int i=0 ; i<TAB*niveau ; i++){
			out.print(' ');
		}
    }
    
    private void genererConsOuVar(int niveau){
    	genererNiveau(niveau);
    	// A draw in 0..99 below proportionConstantes gives a constant, so at 0 only variables
    	// and at 100 only constants are written.
    	if (alea.nextInt(100) >= proportionConstantes) {
			// Variable
    		out.println("<var>" + randomChar(variables) + "</var>");
    	} else {
    		// Constante
    		out.println("<cons>" + (alea.nextInt(INTERVALLE_CONSTANTES*2)-INTERVALLE_CONSTANTES) + "</cons>");
    	}
    }
    
    private void genererOp(int niveau, int profondeur){
    	genererNiveau(niveau);
    	out.println("<op val=\"" + randomChar(OPERATEURS) + "\">");
    	// Both operands get one less depth budget, so the depth strictly decreases and recursion
    	// ends at 0 with leaves.
    	genererExpr(niveau + 1, profondeur-1);
    	genererExpr(niveau + 1, profondeur-1);
    	genererNiveau(niveau);
    	out.println("</op>");
    }
    
    private void genererExpr(int niveau, int profondeur){
		if (profondeur == 0) {
			genererConsOuVar(niveau);
		} else {
			// The actual depth of this operator is drawn in 1..profondeur, so subtrees are
			// shallower at random. For example, budget 3 may draw 2; its children then get budget
			// 1, so each is an op with two leaf operands.
			genererOp(niveau, alea.nextInt(profondeur)+1);
		}
    }
    
    public void generer() {
    	out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    	out.println("<expr xsi:schemaLocation=\"http://www.expression.org expression.xsd\"");
    	out.println("    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
    	out.println("    xmlns=\"http://www.expression.org\">");
    	// The root expression starts at level 1, one tab inside expr.
    	genererExpr(1, profondeur);
    	out.println("</expr>");
    	// The PrintWriter is created without autoflush and is not closed here, so buffered output
    	// would otherwise not reach the stream or file.
    	out.flush();
    }
    
    private static void usage(){
    	System.err.println();
		System.err.println("Usage :");
		System.err.println("  java -jar gen.jar [-h] [-o nomFichier] [-p profondeur] [-v variables] [-c proportionConstantes]");
		System.err.println();
		System.err.println("-h : affiche ce message.");
		System.err.println();
		System.err.println("-o fileName : la sortie est dirigée dans le fichier de nom nomFichier (par défaut la sortie standard).");
		System.err.println();
		System.err.println("-p profondeur : la profondeur maximale de l'expression générée, doit être un entier strictement positif (par défaut " + PROFONDEUR_DEFAUT + ")");
		System.err.println();
		System.err.println("-v variables : les variables utilisables, une chaîne de caractères dans l'intervalle [A-Z] (par défaut " + VARIABLES_DEFAUT + ")");
		System.err.println();
		System.err.println("-c proportionConstantes : la proportion de constantes par rapport aux variables," +
				"doit être un entier compris entre 0 et 100 (par défaut " + PROPORTION_CONSTANTES_DEFAUT + ")");
		System.err.println();
    }

    public static void main(String[] args) {
	// paramètres par défaut
	PrintWriter out = new PrintWriter(System.out);
	String variables = VARIABLES_DEFAUT;
	int proportionConstantes = PROPORTION_CONSTANTES_DEFAUT;
	int profondeur = PROFONDEUR_DEFAUT;
	// récupération des paramètres
	for (int num = 0 ; num < args.length ; num = num+1) {
	    if ("-h".equals(args[num])) {
	    	// aide
			usage();
			// -h ends the program at once, even after other valid options.
			System.exit(0);
	    }
	    if ("-o".equals(args[num])) {
		// la suite est le nom du fichier d'écriture
		try {
		    out = new PrintWriter(args[++num]);
		} catch (FileNotFoundException e) {
			// num already points at the file name here, because ++num ran before the constructor
			// threw.
			System.err.println("Impossible de créer le fichier " + args[num]);
			System.exit(1);
		} catch (ArrayIndexOutOfBoundsException e) {
		    // Nombre de paramètre insuffisant
	    	usage();
		    System.exit(1);
		}
	    } else if ("-p".equals(args[num])) {
	    	// La profondeur
		    try {
		    	profondeur = Integer.parseInt(args[++num]);
		    	if (profondeur < 1) {
		    		System.err.println("La profondeur doit être strictement positive");
		    		System.exit(1);
		    	}
		    } catch (NumberFormatException e) {
		    	System.err.println("La profondeur doit être un entier strictement positif");
	    		System.exit(1);
		    } catch (ArrayIndexOutOfBoundsException e) {
		    	// Nombre de paramètre insuffisant
		    	usage();
		    	System.exit(1);
		    }
	    } else if ("-c".equals(args[num])) {
	    	// La proportion de constantes
		    try {
		    	proportionConstantes = Integer.parseInt(args[++num]);
		    	if (proportionConstantes < 0 || proportionConstantes > 100) {
		    		System.err.println("La proportion de constantes doit être comprise entre 0 et 100.");
		    		System.exit(1);
		    	}
		    } catch (NumberFormatException e) {
		    	System.err.println("La proportion de constantes doit être un entier.");
	    		System.exit(1);
		    } catch (ArrayIndexOutOfBoundsException e) {
		    	// Nombre de paramètre insuffisant
		    	usage();
		    	System.exit(1);
		    }
	    } else if ("-v".equals(args[num])) {
	    	// Les variables
		    try {
		    	variables = args[++num];
		    	// An empty string passes this loop; it is only rejected below when variables might
		    	// be drawn.
		    	for (int i = 0 ; i < variables.length() ; i++) {
		    		char c = variables.charAt(i);
		    		if (c < 'A' || c > 'Z') {
		    			System.err.println("Les varibales sont des caractères dans l'intervalle A-Z.");
		    			System.exit(1);
		    		}
		    	}
		    } catch (ArrayIndexOutOfBoundsException e) {
		    	// Nombre de paramètre insuffisant
		    	usage();
		    	System.exit(1);
		    }
	    } else {
	    	// paramètre inconnu
	    	usage();
	    	System.exit(1);
	    }
	}
	// Sans variable, on ne peut tirer que des constantes.
	if (variables.isEmpty() && proportionConstantes < 100) {
		System.err.println("Il faut au moins une variable si la proportion de constantes est inférieure à 100.");
		System.exit(1);
	}
	// C'est parti, on génère !
    (new Generateur(profondeur, variables, proportionConstantes, out)).generer();
    }
}
