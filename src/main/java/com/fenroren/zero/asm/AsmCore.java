package com.fenroren.zero.asm;

/**
 * Word, flag and decoding helpers shared by the Assembler and the Processor.
 */
public class AsmCore {

	/**
	 * Condition flags in cpsr, at the top four bits: N, Z, C and V.
	 */
	private static final int N = 1 << 31, Z = 1 << 30, C = 1 << 29, V = 1 << 28;

	/**
	 * Reads a big-endian 4-byte word, as Assembler writes it and STR stores it.
	 */
	public static int fromBytes(byte[] bytes) {
		return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
	}

	public static byte[] toBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/**
	 * Sign-extends the low bits: expandInt(0xFFF, 12) gives -1.
	 */
	public static int expandInt(int value, int bits) {
		return (value << (32 - bits)) >> (32 - bits);
	}

	/**
	 * Keeps the low bits, so a negative value fits its two's complement field: compressInt(-1, 12)
	 * gives 0xFFF.
	 */
	public static int compressInt(int value, int bits) {
		return value & ((1 << bits) - 1);
	}

	public static void setCPSR(boolean n, boolean z, boolean c, boolean v) {
		Register cpsr = Processor.instance.getRegisterPerMode(18);
		cpsr.setValue((cpsr.getValue() & ~(N | Z | C | V)) | (n ? N : 0) | (z ? Z : 0) | (c ? C : 0) | (v ? V : 0));
	}

	/**
	 * Whether the condition in the instruction's top four bits holds for the current flags. A value
	 * missing from Assembler.conditionCodes never holds.
	 */
	public static boolean isCondition(int instruction) {
		int cpsr = Processor.instance.getRegisterPerMode(18).getValue();
		boolean n = (cpsr & N) != 0, z = (cpsr & Z) != 0, c = (cpsr & C) != 0, v = (cpsr & V) != 0;
		String condition = "";
		for (String code : Assembler.conditionCodes) {
			if (Integer.parseInt(code.split("_")[1], 2) == ((instruction >> 28) & 0xF))
				condition = code.split("_")[0];
		}
		switch (condition) {
		case "EQ": return z;
		case "NE": return !z;
		case "CS": return c;
		case "CC": return !c;
		case "MI": return n;
		case "PL": return !n;
		case "VS": return v;
		case "VC": return !v;
		case "HI": return c && !z;
		case "LS": return !c || z;
		case "GE": return n == v;
		case "LT": return n != v;
		case "GT": return !z && n == v;
		case "LE": return z || n != v;
		case "AL": return true;
		default: return false;
		}
	}

	/**
	 * The name of the first entry of Assembler.opCodes whose pattern the instruction matches under
	 * its mask, or "" when none does.
	 */
	public static String guessCode(int instruction) {
		for (String opCode : Assembler.opCodes) {
			String[] parts = opCode.replace("-", "").split("_");
			if ((instruction & Integer.parseInt(parts[2], 2)) == Integer.parseInt(parts[1], 2))
				return parts[0];
		}
		return "";
	}
}
