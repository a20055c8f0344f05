/*
 * One text annotation at posX, posY with a random UUID id, defaulting to red text of size 40.
 */
package unnamed;

import java.util.UUID;

public final class TextAnnotation {

    public float posX;
    public float posY;
    public String id = UUID.randomUUID().toString();
    public String text = "text";
    public String note = "";
    public String color = "red";
    public float fontSize = 40;

}
