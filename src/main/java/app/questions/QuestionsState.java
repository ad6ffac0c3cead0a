package app.questions;

/**
 * The Questions tab's last inner page (Ask 0, Answer 1), loaded from UserPrefs when the tab is
 * selected.
 */
public class QuestionsState {
    public static int current;
}
