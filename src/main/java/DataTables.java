// Constant data tables of the game.
class DataTables {
    // Level select: entry i is the label id of the name of level i + 1.
    static short[] shortTable = new short[]{(short) 1089, (short) 1090, (short) 1091, (short) 1092, (short) 1093, (short) 1094, (short) 1095, (short) 1096, (short) 1097};
}
