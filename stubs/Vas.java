// STAND-IN for the purchase part of a phone vendor's store / "more games" catalogue SDK, an outside
// ad and billing service that is not part of this game. The game passes it one navigation code per
// frame of screen 24; the stand-in never sells or grants anything. It answers true only to leave
// the open catalogue page (fire/5/left soft = 25, right soft = 26), which sends the game back to
// the main menu.
class Vas {
    // True while the catalogue page opened by Launcher.playTone is shown.
    static boolean open = false;

    static boolean reqSKU(int code) {
        if (open && (code == 25 || code == 26)) {
            open = false;
            return true;
        }
        return false;
    }
}
