/*
 * Plain holder pairing a dialog title with its message text.
 */
package meteor.test.and.grade.internet.connection.speed.monster;

public final class DialogText {
  public String title;
  public String message;

  public DialogText(String title, String message) {
    this.title = title;
    this.message = message;
  }
}
