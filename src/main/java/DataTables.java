// Constant data tables of the game.
class DataTables {
    // Level select: entry i is the label id of the name of level i + 1.
    static short[] levelNameIds = new short[]{1089, 1090, 1091, 1092, 1093, 1094, 1095, 1096, 1097};
}
