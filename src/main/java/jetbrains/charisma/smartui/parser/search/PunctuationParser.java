/*
 * Builds AST nodes for three small rules of the search grammar: a required single space, an
 * optional space and the keyword "or". Each rule fires enter and exit events named after itself,
 * creates a node of its own type and attaches a terminal symbol matched at the given word
 * position; start just delegates to the space rule.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.List;

import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;

public class PunctuationParser extends BaseParser {
  public static final ASTType<ASTNode> SPACE = new ASTType<ASTNode>("SPACE");
  public static final ASTType<ASTNode> OPT_SPACE = new ASTType<ASTNode>("OPT_SPACE");
  public static final ASTType<ASTNode> OR = new ASTType<ASTNode>("OR");

  public ASTNode start(List<Word> words, int inPosition, int caret) {
    ASTNode out = rulespace(words, inPosition, caret);
    return out;
  }

  public ASTNode rulespace(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("space");
    ASTNode astNode = new ASTNode(SPACE);
    // The space terminal carries an empty description and a false flag, unlike the "or" terminal
    // below, which passes a description and true.
    Symbol propertySymbol = createTerminalSymbol(words, inPosition, " ", caret, "", false);
    astNode.setSymbol(words, propertySymbol);
    fireNonTerminalExit("space", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  public ASTNode ruleoptSpace(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("optSpace");
    ASTNode astNode = new ASTNode(OPT_SPACE);
    Symbol propertySymbol = createTerminalSymbol(words, inPosition, " ", caret, "", false);
    // Wrapping the same space terminal in an optional symbol is the only difference from
    // rulespace.
    Symbol symbol = createOptionalSymbol(inPosition, propertySymbol);
    astNode.setSymbol(words, symbol);
    fireNonTerminalExit("optSpace", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  public ASTNode ruleor(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("or");
    ASTNode astNode = new ASTNode(OR);
    Symbol propertySymbol = createTerminalSymbol(words, inPosition, "or", caret, "add alternative", true);
    astNode.setSymbol(words, propertySymbol);
    fireNonTerminalExit("or", astNode.accepted, words, inPosition, astNode.length);
    // The style and atom flags are set after the exit event fires, so listeners of that event see
    // the node before it is marked as a keyword atom.
    astNode.setStyle("keyword");
    astNode.setAtom(true, false);
    return astNode;
  }
}
