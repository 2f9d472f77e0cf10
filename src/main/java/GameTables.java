// Constant tables of the game.
class GameTables {
    // Full width in pixels of the player's health bar for each hero level 0..3.
    static int[] barWidths = new int[]{60, 80, 100, 120};
}
