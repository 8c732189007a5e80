/*
 * Holds an int id and a title, exposed only through getters and constructed only within this
 * package.
 */
package app.loader;

public class ResultPair {

    private int id;
    private String title;

    ResultPair(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
