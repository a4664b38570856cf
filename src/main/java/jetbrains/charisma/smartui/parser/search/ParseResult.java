package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * A parsed query: the text it came from and its syntax tree, from which the issues are found.
 */
public class ParseResult {
  private final String inputQuery;
  private ASTNode ast;
  private List<Word> words = new ArrayList<Word>();

  public ParseResult(String inputQuery) {
    this.inputQuery = inputQuery;
  }

  public ParseResult(String inputQuery, ASTNode ast) {
    this.inputQuery = inputQuery;
    this.ast = ast;
  }

  public String getInputQuery() {
    return inputQuery;
  }

  public ASTNode getAST() {
    return ast;
  }

  public void setAST(ASTNode ast, List<Word> words) {
    this.ast = ast;
    this.words = words;
  }

  /**
   * The errors recorded on the values of the query; also one for text the parser could not read.
   */
  public Iterable<ParseError> getParseErrors(Context context, Entity user) {
    List<ParseError> errors = new ArrayList<ParseError>();
    Iterable<ParseError> found = ErrorAnalyzer.getParseErrors(ast);
    if (found != null) {
      for (ParseError error : found) {
        errors.add(error);
      }
    }
    if (ast != null && !(ast.accepted) && ast.length < words.size()) {
      errors.add(new ParseError("Can't parse query after \"" + Word.toString(words, 0, ast.length - 1) + "\": \"" + Word.toString(words, ast.length) + "\"."));
    }
    return errors;
  }

  public Iterable<Entity> getIssues(Context context, Entity me) {
    return new IssuesSearchRequestExecutor().execute(ast, context, me);
  }

  public boolean matchesIssue(Entity issue, Context context, Entity me) {
    return QueryOperations.contains(getIssues(context, me), issue);
  }

  /**
   * Adds the values the query searches for in the field.
   */
  public void collectSearchedValues(BaseField field, Set<IFilterField> values) {
    SearchedValuesAnalyzer.collectSearchedValues(ast, field, values);
  }

  /**
   * The words searched for as text in the field (in any field when field is null).
   */
  public Iterable<String> getTextSearch(BaseField field) {
    return TextSearchAnalyzer.getTextSearch(ast, field);
  }

  /**
   * More than a single plain word or value: worth keeping among the recent queries.
   */
  public boolean isComplexRequest() {
    return ast != null && ComplexityAnalyzer.isComplexRequest(ast);
  }

  public String toString() {
    return inputQuery;
  }
}
