/*
 * Builds 64-bit position hashes by XOR: a fixed table of hex strings is parsed once into longs,
 * each occupied square adds the key picked by its piece slot and coordinates, and the side to move
 * adds one more key. stringKeysToLongKeys must run before squareKey, getPositionKeyWithoutColor or
 * getPositionKey, because they only read RANDOM_64_LONG and this class fills that array nowhere
 * else. getPositionKeyWithoutColor walks the grid and calls squareKey for each piece, and
 * getPositionKey adds the colour term on top. XOR is its own inverse, so applying a square's key
 * again removes that piece from the hash.
 */
package com.veldavia.checkersonline;

/**
 * Zobrist keys for positions. Slots 0 to 3 of one key per square each (64 on 8x8, 100 on 10x10)
 * cover the four piece kinds, indexed by squareKey; the last key marks black to move.
 */
public class Hash {
    /** The key after the last index that Board computes (3 * 100 + 99 on 10x10). */
    private static final int COLOR_KEY = 4 * 100;

    /**
     * Each entry is 16 hex digits, which is one 64-bit key. Order matters because squareKey and
     * COLOR_KEY address keys by their position here. Inserting or removing an entry shifts every
     * later key and changes every position key computed afterwards.
     */
    private static final String[] KEYS = {
            "467aaec73e0fb93f", "a889c0b1becdb997", "c5b985637f1bc221", "36595e43200833e9",
            "16522b22db3e426b", "6e993fa33ced448a", "9c96b4caab06baf8", "b48f97ee6e58ef7c",
            "e381c285507e209c", "80aea2d289862d2e", "39bee997cb4d1c78", "3dfc3dda77c7903a",
            "4b1599ecfbaa3381", "67d12702c92df323", "b901a8842b21466c", "98aaa0f6cfd7d6bb",
            "a8db8b97086c88a0", "e435b8926ac1fa55", "50b8706361bbf91f", "c8b52875432888ce",
            "209036a78a563ac0", "312c31232f4d2aba", "3eccadd541a86540", "b7ad87c65270b00b",
            "bbc2a1528b25c92c", "ec5ef4bc8d7e8789", "b2ea5688b4799f28", "74a156eec8173396",
            "7f275d9378f5ae2b", "3911fbd4c7ea6498", "e4811f76a149dc72", "65902f5f00f2ab29",
            "fcec1964a8bcb0a6", "e5d0f73234c161a8", "945b477b7a015a82", "c7725094704a963a",
            "6632b252cc255b96", "169c7c6497c050e5", "5d00b054005c1ecb", "371079375711df24",
            "d108326e0e55614d", "8508625d888ae512", "0905c9d35e798976", "0e5e5f67866d5065",
            "c2a48e3f81a9e109", "2bef7b798ac4fd85", "74cb1a8d9aca50db", "b3a9f835c905b612",
            "0b017b5e823f08f0", "7b590f01fde0b422", "1fa5e024cd527aa6", "6bfde37b1c50ca6c",
            "8d01ab763ad83b5e", "854e8a4a56e9070e", "d08df5728e1e4582", "36bb5da4d5018a56",
            "73b967ad19cc35ea", "8d1276730daaed30", "20d20f20b35f3d71", "14eabf9feda42a82",
            "7f808bd2b0537165", "5d137fee6f418252", "36ab25b01c172272", "4c31c10f6b66fb14",
            "571f303467163730", "22a118c1acdad2d7", "40ee9b23576f20e6", "5bdc69c8d4cb73a8",
            "3b5e0e84b383d057", "625df60cfd3ccfa7", "3208919cc2c7f15c", "18eb46e1fa42e8dd",
            "fdfa2b4dd0e07151", "6fdb98f0462976aa", "f7140b8df0d23f5d", "d6a7c1be3caed238",
            "1d3398054b74f6fa", "e4379e08b7a438b3", "955fb6763da53e7a", "3e33cb241808cbc2",
            "e5f07e73d8478598", "11c50e75e81fc37c", "e3fb4676bb00561a", "a53467d95befdf7d",
            "4ad205ec84d8a33f", "756a85b1709c2d22", "6248389cb8d8f82a", "912823e61e1da5b3",
            "5c339fc9a890ec22", "65ea61419d593473", "d6318dcc8719f16f", "bd4fda0a2502f6e0",
            "5aa142716072f0f2", "832323f1526f418f", "20b7d9be99f6b75a", "6a86e3f9d0c5ea81",
            "27e1bc8f5a8ab7af", "92e9218bbc7b041a", "7befbde80fff7e84", "fb8b21d0c61305f5",
            "77153e77fc106d10", "6be70baed182f381", "69478230f85e4c38", "3bfe6b678aa801fb",
            "1f7d1c9d8941efb3", "430a90dd7d2d7393", "751c26162de64be6", "d359db1723ba0516",
            "3e695b98d7f44415", "25e400e3f372221d", "35abba2b4f9b23d0", "87dd7ff8e4f83033",
            "da327fb7103d84e6", "fb355d501d95dd41", "2df263498123b0ad", "6084f16815cc9290",
            "cb8d7d06b391baba", "e566eefe3edb16f0", "e773b6fa518005e7", "a251a989cf3748ed",
            "4ad1725710927e8d", "dfe3092553af1424", "65ec942b66944e1c", "46ab8dca9284649e",
            "816ff7e6fa9bff88", "a8c28d269dfb03e1", "f683341eb3c2bf2c", "db8ceee51828cdab",
            "e7c7422fbc47b6ad", "42ca46ad755aff9b", "b3a46337e9fd5285", "9106fd2e237c69a2",
            "1e616b7a0b5d8ff1", "9fb738f519a29711", "e4af7663794c369d", "b2d83c34102513e7",
            "af5f7b08828a5cc3", "abf592dde6127505", "7c40b6bd99d409ba", "11bbd0ae9c2930d3",
            "09a8e4a8db81e12b", "0cefaf74c5b0b7a5", "aa035966539c75b6", "655f2ecc6d049d0b",
            "44aebedd0b93bad6", "0a1ed8ec6bb2b4fb", "0d3df99ddcfedd27", "2f5b69923e942ba9",
            "2834c8219ec9dfbf", "77f5bcfa66343070", "c66f7454b9e948b8", "d887c28fc90ec342",
            "6439993eb5427710", "38d5515f57cf4d75", "2e4fa7de7615fc0b", "c57014a7a33398d0",
            "9d56f469161cba22", "0ff76e4c739816ee", "880b4ba50eaaa0b2", "b36e6c93c6593531",
            "9f44e52b23f5ebd8", "516d54d93d5a1031", "598d30b0c0e58d24", "6b7263a6e73e7434",
            "9b702eee10f54b14", "30feb11beb5568c3", "b6ebbbd23a7d4f2a", "d5d7987b5a673c82",
            "3e683887d5cbb9bb", "3154c2dd7ec7dcce", "568d97fdac965717", "cb8285ec7b305e4c",
            "45aa4210877d8fe4", "5d13311bf803f210", "da84b3dd05e15bac", "e27705154ea1e7ec",
            "ec49c462e4c8f4e8", "deecb95d3fc59607", "02413a48da993756", "ac907e11a9e9e60a",
            "a2ead298b7130a08", "8bf1c10848397078", "5ca84a537f6c43ad", "e894eba5cb71330d",
            "bc54e9ea778bdc2a", "7398685c49c6cacb", "cb9b99d23531424a", "be6604e02a2e7962",
            "29d8b782a3072978", "b4d2fc528a68bfe5", "01ad9af4d5930f3d", "84aa4ea85d77fc91",
            "071b7918ecad310b", "53226ae640334d73", "96c208c11dcdeb53", "c8553a636d4fc3df",
            "d22268939b84b452", "6629ade8495e1b8c", "a794771e2c2ff815", "d6b9ef8ff49fbf15",
            "91216706a01b3a94", "db4c4c538e2cb415", "a20061d2cf6fde32", "b6b09c15c78c51d5",
            "2651268b891b1312", "520b96493fc75957", "376ff863748f43da", "46255f11d142fa47",
            "8b883d7ee7df8f40", "0b2ab2645702fd6a", "81104c3023fc3c79", "5ff2de61bd916442",
            "deca81ffd89ff03a", "bd5eb2f2498587c8", "186064414c459a43", "f1b1b97e717e930d",
            "fc3371908f28948f", "f9074ef07420f6b6", "6933f796718540ee", "f3688a9a0d14721c",
            "46d626b58f176058", "af227c7c1cef8660", "96af66120f02254b", "67dd440965860c7b",
            "79afac74431cecd4", "4d91933ccc537bfb", "1d14cc8ee5a3a1d7", "8dab265c21be28de",
            "d6472376bfd97dee", "2b55bfdb6ff46616", "27124fe5a7c92a86", "09e0bb0d8a07f8ac",
            "3cddb954c5c22a8a", "ace985cfaa60cb18", "c63309becb361f83", "f4072361e7a9be9c",
            "3b22b480ec440405", "037c14242391b1cd", "689e586a1ddb256d", "72813f6f7dcc31c1",
            "5a749af4dbc9d430", "38a9ec7a61ad3b02", "b228494c25b47a60", "0702fe53ada0a61f",
            "158a1fafdb3ad4d4", "3d8b1da2dc1a04aa", "0022f7c21ec42921", "9e4f5e9204baa2cc",
            "33215cd79edd81ab", "1cca09252a1c258f", "57bb1da3ec8d6b86", "701b30ee16c97e36",
            "ef20e21230989b8c", "bcc13d8583b10edb", "0dc1c5a1db724111", "111fdc0ac4848817",
            "ed410ed45aa56482", "3b501e21a9fe0d44", "29c20134e092115e", "ad6e057980212ac9",
            "7a2a60b9f5b9989a", "0220b2dcfb08f7e6", "91776bab7acc6853", "b119c0ab15973d23",
            "1bfa093dd9dbdfa2", "ebbb46af8fb135de", "a35dd7a127ef710d", "bd26483ea7f871b9",
            "4dd1d4f7c819b5c9", "73ff1ab33c5673a8", "1d55a3e486ed6a49", "f21224d17b9a1cee",
            "1802599de09284f5", "eb93a5c3a0d68c31", "d283e60e78c56adc", "f26cf4276b39a658",
            "62d15bd0e5838da1", "b4e3a5cc17d414db", "c2b1d425cccad77a", "5f45760b30c55c7e",
            "9d873062919fd397", "d231a3efabd3fb89", "e456a1b90d8ef21a", "a589a84828f4ed88",
            "a9f1f9b89a90fdeb", "683cbdeb7760bc2c", "c7bc57afb71291e3", "f7a0676af2e004c2",
            "2d5ff6c948390ef0", "fdd3cada3e8c5a27", "59de8be298f18f09", "348c12e09bc18747",
            "16bee5bfde383b8b", "9062802e154a5212", "64a97009546c3308", "0dae9352ec551785",
            "6066e44d49b31180", "bf5d76472d023dcd", "e72d97200846b583", "0a04e6a25287bea5",
            "cdf6c2e5ebefc076", "11998574c8713c08", "e3f934d45e4faa93", "63e4ccd27e15669f",
            "89667c6b814e5618", "809f1e5c45a2489a", "3c76d6e0cbd054c8", "ba8dba96b7547654",
            "ce4236da1ce69540", "642c812cfe4aa651", "011cbc14736b016a", "e8db0c6c403987ad",
            "30df0f7a3e2a0141", "589363e42f5a7f60", "aa74e9679276cc73", "a2308461ededc0eb",
            "8ec06e7b19b1b682", "080432be3dc56685", "730fa32c1b73299b", "a3e0f41eb3df3daf",
            "d67fc2fd3d2e0153", "8838edfac07a2995", "150de2bb8a4ca593", "4c9ea07ead4d93f8",
            "fb2eb829e73db768", "0316aea566f0bb07", "14bc59fa7ed0f016", "a8bcfa67b52991d1",
            "d5c0560dbd3ab32a", "8fa0f04390076d65", "d8932449bb562172", "99a0b49054e6962e",
            "605ed4e7b57fb177", "c70e4865b0859923", "0d489864832f8382", "677bfc5d6d6bb6f1",
            "6d5c30a37dc63e69", "edd87f60c6e7c629", "c930fac6e7ae7577", "9f11543bcb4ea87b",
            "0912f474977d7359", "33b47c84782ad944", "b7ad2cc0678a615c", "86a2597e5f5fbedb",
            "edaadeae42148d22", "8e2af991b2cda163", "bb04bd644242795f", "5d2cee187b3ba755",
            "37a12fd27f777d25", "0d2509218d677dae", "79e6cd772f35ab32", "aa8237a64702fa7d",
            "11de20dfa144f48e", "da3df35318d79d30", "c58bf2b7e2a9179a", "8d46257eda7300ad",
            "7191cf4ec1067db7", "1088af0b3262de59", "07c4b6379fba81bb", "96d5f83103aae911",
            "06bb16242de9f1b9", "0bb11673e78558b9", "971a6771d84753bf", "9da7c164f1eacaef",
            "8e3f5825b5e4c6eb", "d3a5cf0466db0d43", "4786ec7d61d98d7a", "654f8ef5a7bbf4cd",
            "8820daad2e157960", "2c751df5e1da10de", "51d2b2db9275f77a", "b879eb3145b8d6bb",
            "1fcbdfb54d61cdb3", "6e67f46a7d4d7274", "cf173bd37a0d9f26", "66489063e2f3113c",
            "4f4898694ae6d977", "49f033d991afeed6", "acb036f5e20cfc94", "9f8d1a8eb77e5834",
            "75825c882d0208b5", "ee44d10f3ea912e4", "19ffffcd4d5fb5c5", "13e0f5809aab5e93",
            "4bac5cf683b58a31", "1f5f2f042ff36008", "485df845a2b73d53", "130a063bd7cd83e1",
            "f3a9341db23ea20a", "14208c1e1d51f07d", "f08519676b700223", "8c700b8442117eb6",
            "a76fb86fbf03a504", "8a39c70d17ce79cc", "4255c6a47554c0b6", "af7d534c5a99c108",
            "c668a8a1a8c3d14d", "211326239eed39f3", "505bd06b0e39f456", "b8113a5a65977385",
            "6ecd279817b3151e",
    };

    /**
     * This array is public and mutable. It keeps Java's default values until stringKeysToLongKeys
     * runs, and its size comes from KEYS, so index i always corresponds to KEYS[i].
     */
    public static long[] RANDOM_64_LONG = new long[KEYS.length];

    /**
     * Calling this more than once only rewrites the same values.
     */
    public static void stringKeysToLongKeys() {
        for (int i = 0; i < KEYS.length; i++) {
            // parseUnsignedLong accepts all 16 hex digits even when the top bit is set, for
            // example a leading 'f'. Long.parseLong would throw NumberFormatException on those
            // because they exceed Long.MAX_VALUE. The bit pattern is kept, so such keys become
            // negative longs.
            RANDOM_64_LONG[i] = Long.parseUnsignedLong(KEYS[i], 16);
        }
    }

    /**
     * XOR of the keys of every piece on the board, with the same piece slots as Board.makeMove.
     */
    public static long getPositionKeyWithoutColor(Board board) {
        // Starts at 0, the XOR identity, so only occupied cells change the result.
        long key = 0;
        // Here the board size acts as the last index, not the count of squares. The loops cover
        // boardSize + 1 rows and columns, and the 8 keys per row on 8x8 in squareKey's example
        // mean the value is 7 there.
        int size = board.getBoardSize();
        int[][] position = board.getPosition();
        // Cells start at index 2 on both axes, so position must be at least boardSize + 3 long in
        // each dimension. The x - 2 and y - 2 in squareKey map the cells back to 0..boardSize.
        for (int y = 2; y <= size + 2; y++) {
            for (int x = 2; x <= size + 2; x++) {
                int piece = position[y][x];
                // Empty cells add nothing, and any nonzero value counts as a piece.
                if (piece == 0) continue;
                // The mask keeps bits 2 to 5 as the kind. Bit 0 is tested on its own below, and
                // bit 1 plays no part.
                int kind = piece & 0x3c;
                int slot;
                // With bit 0 set, kind 4 gives slot 1 and kind 8 gives slot 3. With bit 0 clear,
                // kind 8 gives slot 2. Every other combination, including kind 4 with bit 0 clear,
                // falls to slot 0. For example, piece 9 has kind 9 & 0x3c = 8 and bit 0 set, so it
                // lands in slot 3.
                if ((piece & 1) == 1) slot = (kind == 4) ? 1 : (kind == 8) ? 3 : 0;
                else slot = (kind == 8) ? 2 : 0;
                // XOR makes the result independent of scan order, and each cell is visited once,
                // so no key here cancels itself out.
                key ^= squareKey(slot, size, x, y);
            }
        }
        return key;
    }

    /**
     * The key of a piece slot on the bordered cell (x, y). Each slot spans one key per square, 64
     * on 8x8 and 100 on 10x10; within it the index is row times (boardSize + 1) plus column, with
     * rows counted from the bottom. On 8x8, x = 2, y = 2 gives 7 * 8 + 0 = 56.
     */
    static long squareKey(int slot, int boardSize, int x, int y) {
        // On 10x10 the board size is 9, so slot 3 at x = 11, y = 2 gives 3 * 100 + 9 * 10 + 9 =
        // 399, the highest piece index and one below COLOR_KEY. Coordinates outside 2..boardSize +
        // 2 land in a neighbouring square or slot, or past the end of the array.
        return RANDOM_64_LONG[slot * (boardSize + 1) * (boardSize + 1) + (boardSize - (y - 2)) * (boardSize + 1) + (x - 2)];
    }

    /**
     * Only color 2 adds the colour key. Any other value, including 0, returns the piece-only key
     * unchanged.
     */
    public static long getPositionKey(Board board, int color) {
        long key = getPositionKeyWithoutColor(board);
        // COLOR_KEY is 400 on both board sizes. On 8x8 the piece slots reach only 3 * 64 + 63 =
        // 255, so indices 256 to 399 go unused there and the colour key never overlaps a piece
        // key.
        return (color == 2) ? key ^ RANDOM_64_LONG[COLOR_KEY] : key;
    }
}
