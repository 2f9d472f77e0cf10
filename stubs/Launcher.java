// STAND-IN for the launcher of a phone vendor's store / "more games" catalogue SDK, an outside ad
// and billing service that is not part of this game. It opens the stand-in catalogue page (screen
// 24) and says whether the catalogue exists after the last level (it does not, unless a test sets
// available). It plays nothing and sells nothing.
class Launcher {
    // Set only by a test: whether screen 25 may open the catalogue.
    static boolean available = false;
    // The caption the game passed when it opened the catalogue.
    static String lastText;

    static boolean isAvailable() {
        return available;
    }

    // Opens the catalogue flow that screen 24 shows.
    static void playTone(String text, int n) {
        lastText = text;
        Vas.open = true;
    }
}
