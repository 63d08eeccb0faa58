package sampl.lang;

public class Tree extends Entity<Object> {
    public Tree(SAMPL sampl, String name){
        // The name is passed through unchanged to Entity.
        super(sampl, name); //Consider also the "tree_id" string
    }
}
