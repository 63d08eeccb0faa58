package sampl.parser;

import java.util.List;

import sampl.ast.ColGroup;
import sampl.ast.Direction;
import sampl.ast.Expr;
import sampl.ast.Indexing;

/**
 * Obtained from Action.onDecl for one declaration and used until onDeclEnd.
 */
public interface DeclAction { // passed to and called back by SAMPL parser
 
    // Called with the indexing of the declaration.
    void onIndexing(Indexing indexing);

    // Called to denote attributes with no arguments.
    void onBasicAttr(Token keyword);

    /**
     * Attribute made of an operator and an expression, such as a default.
     */
    void onUnaryAttr(Token op, Expr arg);

    void onSuffixAttr(int suffixKWPos, Token attName, Expr expr);

    void onArcAttr(Token keyword, Expr ref, Expr expr);
    
    void onCoeffAttr(Token keyword, Indexing indexing, Expr ref, Expr expr);

    void onDistAttr(int distPos, Token distName, List<Expr> params, int rParenPos);

    // Indicator that the final attribute has been processed.
    void onEndAttrs();

    /**
     * Expression after the colon of a declaration.
     */
    void onDeclExpr(int colonPos, Expr expr);

    // Called with the body of a table declaration.
    void onTableBody(Token inout, List<Expr> strings,
             Expr keySet, Direction direction, int lbracketPos,
             List<Expr> keyCols, int rbracketPos, Token keyInout,
             Expr inExpr, List<ColGroup> dataCols);

    // Called with the item names of a problem declaration.
    void onProblemItems(int colonLoc, List<Token> items);
}
