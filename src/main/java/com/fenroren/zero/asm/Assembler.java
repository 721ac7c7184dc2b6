/*
 * Translates line-oriented assembly text into a file of 32-bit big-endian instruction words, and
 * turns such a file back into text. assemble makes two passes over the source: the first records
 * label addresses and constant definitions and counts instruction lines, and the second resolves
 * each mnemonic and optional condition suffix against opCodes and conditionCodes. It then
 * substitutes labels and constants and calls the like-named method of Instructions by reflection
 * to encode the operands. disasemble reads words back, asks AsmCore.guessCode for the mnemonic,
 * and calls the like-named method of DeInstructions to print the operands, so each mnemonic needs
 * a table entry plus a method of exactly that name in both nested classes.
 */
package com.fenroren.zero.asm;

import com.fenroren.zero.ZeroDayExploit;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Scanner;

public class Assembler {

	/**
	 * Operand encoders, looked up by mnemonic name and called with the text that follows the
	 * mnemonic and condition. Each returns only operand bits, which assemble ORs over the
	 * condition and opcode bits. Operands go through parseInt, so "R3", "#3" and "[R3]" all read
	 * as 3.
	 */
	public static class Instructions {

		public static int SVC(String data) {
			// Keeps the low 24 bits, so SVC #0x1000000 assembles the same as SVC #0.
			return parseInt(data.replace(" ", "")) & 0xFFFFFF;
		}
		/**
		 * Three operands (destination, first source, register or #immediate); a leading '#' on the
		 * third picks the immediate form in writeDataOp. "R1, R2, R3" gives 0x12003. AND, ORR,
		 * EOR, ADD, RSB and SUB below use the same layout.
		 */
		public static int BIC(String data) {
			String[] args = data.replace(" ", "").split(",");
			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}
		public static int AND(String data) {
			String[] args = data.replace(" ", "").split(",");
			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}
		public static int ORR(String data) {
			String[] args = data.replace(" ", "").split(",");
			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}
		public static int EOR(String data) {
			String[] args = data.replace(" ", "").split(",");
			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}
		public static int ADD(String data) {
			String[] args = data.replace(" ", "").split(",");
			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}
		public static int RSB(String data) {
			String[] args = data.replace(" ", "").split(",");
			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}
		public static int SUB(String data) {
			String[] args = data.replace(" ", "").split(",");
			return writeDataOp(args[2].startsWith("#"), parseInt(args[0]), parseInt(args[1]), parseInt(args[2]));
		}
		public static int CTD(String data) {
			// Only the low nibble of the register number is kept.
			return parseInt(data.replace(" ", "")) & 0xF;
		}
		/**
		 * Operands land at bits 8-11, 4-7 and 0-3, with the fourth at bit 12 upward. "R1, R2, R3,
		 * #10" gives 0x100|0x20|0x3|0xA000 = 0xA123.
		 */
		public static int DSTR(String data) {
			String[] args = data.replace(" ", "").split(",");
			int toReturn = 0;

			toReturn |= (parseInt(args[0]) & 0xF) << 8;
			toReturn |= (parseInt(args[1]) & 0xF) << 4;
			toReturn |= (parseInt(args[2]) & 0xF);

			// An immediate fourth operand keeps 11 bits (12-22); a register keeps a nibble at
			// 12-15 and sets bit 23, which DeInstructions.DSTR tests to choose the form. "R1, R2,
			// R3, R4" gives 0x804123.
			if (args[3].startsWith("#")) {
				toReturn |= (parseInt(args[3]) & 0x7FF) << 12;
			}else {
				toReturn |= (parseInt(args[3]) & 0xF) << 12;
				toReturn |= 0x800000;
			}
			return toReturn;
		}
		public static int DLDR(String data) {
			// DLDR shares DSTR's operand layout; only the opcode bits from the table differ.
			return DSTR(data);
		}
		public static int CPM(String data) {
			return parseInt(data.replace(" ", "")) & 0xF;
		}
		/**
		 * A single register number in the low nibble; POP uses the same layout.
		 */
		public static int PUSH(String data) {
			return parseInt(data.replace(" ", "")) & 0xF;
		}
		public static int POP(String data) {
			return PUSH(data);
		}
		/**
		 * Registers go to bits 16-19, 12-15 and 0-3, so "R1, R2, R3" gives 0x12003, the same bits
		 * as the register form of a data operation.
		 */
		public static int MUL(String data) {
			String[] args = data.replace(" ", "").split(",");
			int toReturn = 0;

			toReturn |= (parseInt(args[0]) & 0xF) << 16;
			toReturn |= (parseInt(args[1]) & 0xF) << 12;
			toReturn |= (parseInt(args[2]) & 0xF);

			return toReturn;
		}
		/**
		 * Two-operand form: the first writeDataOp slot is fixed at 0, so the register goes to bits
		 * 12-15. This matches basic2Ops, which prints only bits 12-15 and the second operand. TST,
		 * CMN, CMP and MOV follow the same pattern.
		 */
		public static int TEQ(String data) {
			String[] args = data.replace(" ", "").split(",");
			return writeDataOp(args[1].startsWith("#"), 0, parseInt(args[0]), parseInt(args[1]));
		}
		public static int TST(String data) {
			String[] args = data.replace(" ", "").split(",");
			return writeDataOp(args[1].startsWith("#"), 0, parseInt(args[0]), parseInt(args[1]));
		}
		public static int CMN(String data) {
			String[] args = data.replace(" ", "").split(",");
			return writeDataOp(args[1].startsWith("#"), 0, parseInt(args[0]), parseInt(args[1]));
		}
		public static int CMP(String data) {
			String[] args = data.replace(" ", "").split(",");
			return writeDataOp(args[1].startsWith("#"), 0, parseInt(args[0]), parseInt(args[1]));
		}
		/**
		 * Unlike the data operations, the immediate form is chosen when the third field holds no
		 * 'R', not when it starts with '#'. "R1, [R2, #8]" splits into "R1", "[R2" and "#8]";
		 * after stripping, it gives 0x10000|0x2000|0x2000000|8 = 0x2012008.
		 */
		public static int STR(String data) {
			String[] args = data.replace(" ", "").split(",");
			int toReturn = 0;

			toReturn |= (parseInt(args[0]) & 0xF) << 16;
			toReturn |= (parseInt(args[1]) & 0xF) << 12;

			if(!args[2].contains("R")) {
				toReturn |= 0x2000000;
				toReturn |= (parseInt(args[2]) & 0xFFF);
			}else {
				toReturn |= (parseInt(args[2]) & 0xF);
			}

			return toReturn;
		}
		public static int STRB(String data) {
			return STR(data);
		}
		public static int LDR(String data) {
			return STR(data);
		}
		public static int LDRB(String data) {
			return LDR(data);
		}
		/**
		 * No operand bits; the word comes entirely from the table entry and the condition.
		 */
		public static int HLT(String data) {
			return 0;
		}
		public static int B(String data) {
			String[] args = data.replace(" ", "").split(",");
			// By this point assemble has replaced any label reference with a signed byte offset.
			// The value passes through AsmCore.compressInt at width 24 and is masked to 24 bits,
			// and DeInstructions.B reads it back through expandInt at the same width.
			return AsmCore.compressInt(parseInt(args[0].replace("#", "")), 24) & 0xFFFFFF;
		}
		public static int BL(String data) {
			return B(data);
		}
		public static int BX(String data) {
			String[] args = data.replace(" ", "").split(",");
			// The first operand fills bits 0-3 and the second fills bits 4-7.
			return (parseInt(args[0]) & 0xF) | ((parseInt(args[1]) & 0xF) << 4);
		}
		public static int MOV(String data) {
			String[] args = data.replace(" ", "").split(",");
			return writeDataOp(args[1].startsWith("#"), 0, parseInt(args[0]), parseInt(args[1]));
		}
		public static int SWP(String data) {
			String[] args = data.replace(" ", "").split(",");
			int toReturn = 0;
			
			toReturn |= (parseInt(args[0]) & 0xF) << 16;
			toReturn |= (parseInt(args[1]) & 0xF) << 12;
			toReturn |= (parseInt(args[2]) & 0xF);
			
			return toReturn;
		}
		public static int SWPB(String data) {
			return SWP(data);
		}
		public static int MVN(String data) {
			return MOV(data);
		}

		/**
		 * args[0] fills bits 16-19 and args[1] fills bits 12-15. The immediate form sets bit 25
		 * and stores compressInt(value, 12) in the low 12 bits, while the register form keeps only
		 * a nibble. Register numbers above 15 are cut to their low four bits without error.
		 */
		private static int writeDataOp(boolean imm, int... args) {
			int toReturn = 0;
			
			toReturn |= (args[0] & 0xF) << 16;
			toReturn |= (args[1] & 0xF) << 12;

			if(imm) {
				toReturn |= 0x2000000;
				toReturn |= (AsmCore.compressInt(args[2], 12) & 0xFFF);
			}else {
				toReturn |= (args[2] & 0xF);
			}

			return toReturn;
		}
		/**
		 * Strips '#', '[', ']' and every 'R', then reads "0X" as hex, "0B" as binary, and anything
		 * else as decimal. The prefixes are upper case because assemble upper-cases each line, so
		 * "#0x1f" arrives as "#0X1F" and yields 31. Leftover non-digits, or hex beyond the int
		 * range such as 0XFFFFFFFF, throw NumberFormatException.
		 */
		private static int parseInt(String data) {
			data = data.replace("#", "").replace("[", "").replace("]", "").replace("R", "");
			if (data.startsWith("0X")) {
				return Integer.parseInt(data.replace("0X", ""), 16);
			}else if (data.startsWith("0B")) {
				return Integer.parseInt(data.replace("0B", ""), 2);
			}else {
				return Integer.parseInt(data);
			}
		}
	}

    /**
     * Operand printers, called by disasemble with the whole word. Each reads the fields at the
     * positions its Instructions counterpart writes and returns text without the mnemonic.
     */
    public static class DeInstructions {
        public static String SWPB(int data) {
            return SWP(data);
        }
        /**
         * Reads registers from bits 16-19, 12-15 and 0-3, matching Instructions.SWP.
         */
        public static String SWP(int data) {
            String[] toReturn = new String[3];

            toReturn[0] = "R"+String.valueOf((data >> 16) & 0xF);
            toReturn[1] = "R"+String.valueOf((data >> 12) & 0xF);
            toReturn[2] = "R"+String.valueOf(data & 0xF);

            return (toReturn[0]+", "+toReturn[1]+","+toReturn[2]);
        }
        public static String MUL(int data) {
            String[] toReturn = new String[3];

            toReturn[0] = "R"+String.valueOf((data >> 16) & 0xF);
            toReturn[1] = "R"+String.valueOf((data >> 12) & 0xF);
            toReturn[2] = "R"+String.valueOf(data & 0xF);

            return (toReturn[0]+", "+toReturn[1]+", "+toReturn[2]);
        }
        public static String HLT(int data) {
            return "";
        }
        public static String B(int data) {
            return "#"+String.valueOf(AsmCore.expandInt(data & 0xFFFFFF, 24));
        }
        public static String BL(int data) {
            return B(data);
        }
        public static String BX(int data) {
            // The second field (bits 4-7) is printed with '#' although it was encoded from a
            // register operand.
            return "R"+String.valueOf(data & 0xF)+", #"+String.valueOf((data & 0xF0) >> 4);
        }
        public static String SVC(int data) {
            return "#"+String.valueOf(data & 0xFFFFFF);
        }
        public static String BIC(int data) {
            return basic3Ops(data);
        }
        public static String AND(int data) {
            return basic3Ops(data);
        }
        public static String ORR(int data) {
            return basic3Ops(data);
        }
        public static String EOR(int data) {
            return basic3Ops(data);
        }
        public static String ADD(int data) {
            return basic3Ops(data);
        }
        public static String RSB(int data) {
            return basic3Ops(data);
        }
        public static String SUB(int data) {
            return basic3Ops(data);
        }
        public static String CTD(int data) {
            return "R"+String.valueOf(data & 0xF);
        }
        /**
         * Bit 23 selects the form: when clear, the fourth operand is the 11-bit immediate at bits
         * 12-22; when set, it is a register nibble at 12-15.
         */
        public static String DSTR(int data) {
        	if(((data >> 23) & 1) == 0) {
        		return "R"+String.valueOf((data >> 8) & 0xF)+", R"+String.valueOf((data >> 4) & 0xF)+", R"+String.valueOf((data & 0xF))+", #"+String.valueOf((data >> 12) & 0x7FF);
        	}else {
        		return "R"+String.valueOf((data >> 8) & 0xF)+", R"+String.valueOf((data >> 4) & 0xF)+", R"+String.valueOf((data & 0xF))+", R"+String.valueOf((data >> 12) & 0xF);
        	}
        }
        public static String DLDR(int data) {
        	return DSTR(data);
        }
        public static String CPM(int data) {
            return "#"+String.valueOf(data & 0xF);
        }
        public static String PUSH(int data) {
            return "R"+String.valueOf(data & 0xF);
        }
        public static String POP(int data) {
            return PUSH(data);
        }
        public static String MOV(int data) {
        	return basic2Ops(data);
        }
        public static String MVN(int data) {
        	return basic2Ops(data);
        }
        public static String CMN(int data) {
        	return basic2Ops(data);
        }
        public static String CMP(int data) {
        	return basic2Ops(data);
        }
        public static String TST(int data) {
        	return basic2Ops(data);
        }
        public static String TEQ(int data) {
        	return basic2Ops(data);
        }
        public static String STR(int data) {
        	return basic3Ops(data);
        }
        public static String STRB(int data) {
        	return basic3Ops(data);
        }
        public static String LDR(int data) {
        	return basic3Ops(data);
        }
        public static String LDRB(int data) {
        	return basic3Ops(data);
        }

        /**
         * Drops bits 16-19, which the two-operand encoders always fill with 0.
         */
        private static String basic2Ops(int data) {
        	String[] ops = parseDataOp(data);
        	
        	return (ops[1]+", "+ops[2]);
        }
        private static String basic3Ops(int data) {
        	String[] ops = parseDataOp(data);
        	
        	return (ops[0]+", "+ops[1]+", "+ops[2]);
        }
        /**
         * Bit 25 marks an immediate, read from the low 12 bits through expandInt at width 12;
         * otherwise the low nibble is a register. For example, 0x12003 yields R1, R2 and R3.
         */
        private static String[] parseDataOp(int data) {
        	
        	String[] toReturn = new String[3];
        	
        	toReturn[0] = "R"+String.valueOf((data >> 16) & 0xF);
        	toReturn[1] = "R"+String.valueOf((data >> 12) & 0xF);
        	if(((data & 0x02000000) >> 25) == 1) {
        		toReturn[2] = "#"+String.valueOf(AsmCore.expandInt(data & 0xFFF, 12));
        	}else {
        		toReturn[2] = "R"+String.valueOf(data & 0xF);
        	}
        	
        	return toReturn;
        }
    }

	/**
	 * Each entry is a mnemonic, '_', then two 32-bit strings where '-' only separates groups;
	 * assemble strips the dashes and ORs the first string into the word. Every string starts with
	 * four zeros, leaving bits 28-31 for the condition. The first entry whose name, alone or with
	 * a condition suffix, equals the token wins, so "BLE" resolves to B with LE rather than BL.
	 */
	public static final String[] opCodes = {
			"DSTR_0000-1100-0000-0000-0000-0000-0000-0000_0000-1111-0000-0000-0000-0000-0000-0000",
			"DLDR_0000-1001-0000-0000-0000-0000-0000-0000_0000-1111-0000-0000-0000-0000-0000-0000",
			"CTD_0000-0101-1111-1111-1111-1111-1111-0000_0000-1111-1111-1111-1111-1111-1111-0000",
			"CPM_0000-1101-1111-1111-1111-1111-1111-0000_0000-1111-1111-1111-1111-1111-1111-0000",
			"HLT_0000-1111-1111-1111-1111-1111-1111-1111_0000-1111-1111-1111-1111-1111-1111-1111",
			"PUSH_0000-1110-0111-1111-1111-1111-1111-0000_0000-1111-1111-1111-1111-1111-1111-0000",
			"POP_0000-1110-1111-1111-1111-1111-1111-0000_0000-1111-1111-1111-1111-1111-1111-0000",
			"B_0000-101-0-0000-0000-0000-0000-0000-0000_0000-111-1-0000-0000-0000-0000-0000-0000",
			"BL_0000-101-1-0000-0000-0000-0000-0000-0000_0000-111-1-0000-0000-0000-0000-0000-0000",
			"BX_0000-0001-0010-1111-1111-1111-0000-0000_0000-1111-1111-1111-1111-1111-0000-0000",
			"STR_0000-01-0-0-0-0-0-0-0000-0000-0000-0000-0000_0000-11-0-0-0-1-0-1-0000-0000-0000-0000-0000",
			"LDR_0000-01-0-0-0-0-0-1-0000-0000-0000-0000-0000_0000-11-0-0-0-1-0-1-0000-0000-0000-0000-0000",
			"STRB_0000-01-0-0-0-1-0-0-0000-0000-0000-0000-0000_0000-11-0-0-0-1-0-1-0000-0000-0000-0000-0000",
			"LDRB_0000-01-0-0-0-1-0-1-0000-0000-0000-0000-0000_0000-11-0-0-0-1-0-1-0000-0000-0000-0000-0000",
			"SWP_0000-00010-0-00-0000-0000-0000-1001-0000_0000-11111-1-11-0000-0000-1111-1111-0000",
			"SWPB_0000-00010-1-00-0000-0000-0000-1001-0000_0000-11111-1-11-0000-0000-1111-1111-0000",
			"MUL_0000-0000-0000-0000-0000-0000-1001-0000_0000-1111-1111-0000-0000-1111-1111-0000",
			"SVC_0000-1111-000000000000000000000000_0000-1111-000000000000000000000000",
			"EOR_0000-00-0-0001-0-0000-0000-0000-0000-0000_0000-11-0-1111-0-0000-0000-0000-0000-0000",
			"SUB_0000-00-0-0010-0-0000-0000-0000-0000-0000_0000-11-0-1111-0-0000-0000-0000-0000-0000",
			"RSB_0000-00-0-0011-0-0000-0000-0000-0000-0000_0000-11-0-1111-0-0000-0000-0000-0000-0000",
			"ADD_0000-00-0-0100-0-0000-0000-0000-0000-0000_0000-11-0-1111-0-0000-0000-0000-0000-0000",
			"TST_0000-00-0-1000-0-0000-0000-0000-0000-0000_0000-11-0-1111-0-0000-0000-0000-0000-0000",
			"TEQ_0000-00-0-1001-0-0000-0000-0000-0000-0000_0000-11-0-1111-0-0000-0000-0000-0000-0000",
			"CMP_0000-00-0-1010-0-0000-0000-0000-0000-0000_0000-11-0-1111-0-0000-0000-0000-0000-0000",
			"CMN_0000-00-0-1011-0-0000-0000-0000-0000-0000_0000-11-0-1111-0-0000-0000-0000-0000-0000",
			"ORR_0000-00-0-1100-0-0000-0000-0000-0000-0000_0000-11-0-1111-0-0000-0000-0000-0000-0000",
			"MOV_0000-00-0-1101-0-0000-0000-0000-0000-0000_0000-11-0-1111-0-0000-0000-0000-0000-0000",
			"BIC_0000-00-0-1110-0-0000-0000-0000-0000-0000_0000-11-0-1111-0-0000-0000-0000-0000-0000",
			"MVN_0000-00-0-1111-0-0000-0000-0000-0000-0000_0000-11-0-1111-0-0000-0000-0000-0000-0000",
			"AND_0000-00-0-0000-0-0000-0000-0000-0000-0000_0000-11-0-1111-0-0000-0000-0000-0000-0000"
	};

	/**
	 * Condition name and its 4-bit value for bits 28-31. AL is used when a mnemonic has no suffix,
	 * and guessCondition prints nothing for it.
	 */
	public static final String[] conditionCodes = {
			"EQ_0000",
			"NE_0001",
			"CS_0010",
			"CC_0011",
			"MI_0100",
			"PL_0101",
			"VS_0110",
			"VC_0111",
			"HI_1000",
			"LS_1001",
			"GE_1010",
			"LT_1011",
			"GT_1100",
			"LE_1101",
			"AL_1110"
	};

	/**
	 * Each source line is a ';' comment, a blank line, a ':NAME:' label, a '?NAME=VALUE?'
	 * constant, or "MNEMONIC[COND] operands". The output file is opened, and thus truncated,
	 * before any parsing.
	 */
	public static void assemble(File toAssemble, File output) throws IOException {
        Scanner src = new Scanner(toAssemble);
        FileOutputStream os = new FileOutputStream(output);

        HashMap<String, Integer> labelMap = new HashMap<>();
        HashMap<String, String> constMap = new HashMap<>();
        
        String asmLine = "";
        // Counts instruction lines only, so it is the word index that the next instruction will
        // occupy.
        int off = 0;
        
        while(src.hasNextLine()) {
            // Upper-casing makes mnemonics, registers, labels and hex prefixes case-insensitive.
            // Tabs are deleted rather than turned into spaces.
            asmLine = src.nextLine().toUpperCase().trim().replace("\t", "");
            // A label gets the index of the next instruction line, because off is not advanced for
            // the label line itself.
            if(asmLine.endsWith(":") && asmLine.startsWith(":")) {
                labelMap.put(asmLine.replace(":", ""), off);
                System.err.println("Attatched label "+asmLine+" to address " + off);
            }
            if(asmLine.endsWith("?") && asmLine.startsWith("?")) {
                // Spaces and '?' are removed, and the text is split on '=', so "?SIZE = 16?" maps
                // SIZE to 16. A constant line without '=' throws ArrayIndexOutOfBoundsException.
                constMap.put(asmLine.replace(" ", "").replace("?", "").split("=")[0], asmLine.replace(" ", "").replace("?", "").split("=")[1]);
            }
            // These skip rules must match the second pass's exactly; otherwise labels point at the
            // wrong words.
            if(asmLine.startsWith(";") || asmLine.isEmpty()) {}
            else if(asmLine.endsWith(":") & asmLine.startsWith(":")) {}
            else if(asmLine.endsWith("?") && asmLine.startsWith("?")) {}
            else off++;
        }
        src.close();
        // A fresh Scanner restarts reading from the top of the file for the second pass.
        src = new Scanner(toAssemble);

        off = 0;
        while(src.hasNextLine()) {
            int finalCode = 0;
            asmLine = src.nextLine().toUpperCase().trim().replace("\t", "");
            // The mnemonic, with any condition suffix, ends at the first space, so operands must
            // be separated from it by a space.
            String inst = asmLine.split(" ")[0];
            String condition = "";
            int conditionCode = 0;
            int additionalCode = 0;

            if(asmLine.startsWith(";") || asmLine.isEmpty()) {}
            else if(asmLine.endsWith(":") & asmLine.startsWith(":")) {}
            else if(asmLine.endsWith("?") && asmLine.startsWith("?")) {}
            else {
                //Find label references
                for(String label : labelMap.keySet()) {
                    // A reference becomes a byte offset relative to the current instruction. A
                    // label at index 2 used from index 5 becomes 8 - 20 = -12.
                    if(asmLine.contains(":" + label + ":")) {
                        System.err.println("Replaced instance of label " + label);
                        asmLine = asmLine.replace(":" + label + ":", (labelMap.get(label)*4) - (off*4)+"");
                    }
                }

                // Tries each opcode first bare, which gives condition AL, then with each condition
                // suffix. An unmatched token leaves both codes at 0, and the reflective lookup
                // below then fails with NoSuchMethodException.
                findOp: for(String tmpInst : opCodes) {
                    tmpInst = tmpInst.replace("-", "");
                    if(tmpInst.split("_")[0].equals(inst)) {
                        inst = tmpInst.split("_")[0];
                        conditionCode = Integer.parseInt("1110", 2);
                        additionalCode = Integer.parseInt(tmpInst.split("_")[1], 2);
                        break;
                    }
                    for(String tmpCond : conditionCodes) {
                        tmpCond = tmpCond.replace("-", "");
                        if((tmpInst.split("_")[0] + tmpCond.split("_")[0]).equals(inst)) {
                            inst = tmpInst.split("_")[0];
                            condition = tmpCond.split("_")[0];
                            conditionCode = Integer.parseInt(tmpCond.split("_")[1], 2);
                            additionalCode = Integer.parseInt(tmpInst.split("_")[1], 2);
                            break findOp;
                        }
                    }
                }

                // Puts the condition in bits 28-31 and ORs the opcode bits below it.
                finalCode |= conditionCode;
                finalCode <<= 28;
                finalCode |= additionalCode;

                //Find constant references
                for(String constVal : constMap.keySet()) {
                    // Constants are replaced only in the operand text. After the first match,
                    // asmLine no longer holds the mnemonic, and the later replaceFirst calls find
                    // nothing to strip.
                    if(asmLine.replaceFirst("^" + inst + condition, "").contains(constVal)) {
                        System.err.println("Replaced instance of constant "+constVal);
                        asmLine = asmLine.replaceFirst("^" + inst + condition, "").replace(constVal, constMap.get(constVal));
                    }
                }

                try {
                    // Errors thrown by the encoder, such as a bad number, arrive here as
                    // InvocationTargetException. The assembly then fails and leaves no output file.
                    finalCode |= ZeroDayExploit.castTo(Instructions.class.getDeclaredMethod(inst, String.class).invoke(null, asmLine.replaceFirst("^" + inst + condition, "")), Integer.class);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                    os.close();
                    src.close();
                    output.delete();
                    throw new IOException("Could not assemble instruction " + off + " (" + inst + ") of " + toAssemble.getName(), e);
                }

                // Writes the word most significant byte first, matching DataInputStream.readInt in
                // disasemble.
                os.write(new byte[] {(byte) ((finalCode >> 24) & 0xFF), (byte) ((finalCode >> 16) & 0xFF), (byte) ((finalCode >> 8) & 0xFF), (byte) ((finalCode >> 0) & 0xFF)});

                off++;
            }
        }
        os.close();
        src.close();
		System.err.println("Finished assembling " + toAssemble.getName() + " to " + output.getName());
    }
    
    /**
     * Reads the top nibble and returns its suffix. AL, and the value 1111 (which has no entry),
     * both give an empty string.
     */
    public static String guessCondition(int data) {
        byte cond = (byte) ((data >> 28) & 0xF);
        for(String tmpCond : conditionCodes) {
            if(Byte.parseByte(tmpCond.split("_")[1], 2) == cond) return tmpCond.split("_")[0].equals("AL") ? "" : tmpCond.split("_")[0];
        }
        return "";
    }

	public static void disasemble(File inFile, File outFile) throws IOException {
		DataInputStream src = new DataInputStream(new FileInputStream(inFile));
        PrintStream os = new PrintStream(outFile);

        int tmpCode = 0;
        // Reads one word per loop. If the file length is not a multiple of four, the last readInt
        // throws EOFException.
        while(src.available() > 0) {
            tmpCode = src.readInt();
            try {
                // The mnemonic from AsmCore.guessCode is both printed and used as the
                // DeInstructions method name. Each line is a tab, the mnemonic, the condition
                // suffix, a space and the operands.
                os.println("\t" + AsmCore.guessCode(tmpCode) + guessCondition(tmpCode) + " " + ZeroDayExploit.castTo(DeInstructions.class.getDeclaredMethod(AsmCore.guessCode(tmpCode), int.class).invoke(null, tmpCode), String.class));
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                // A word that cannot be decoded prints a stack trace and produces no line, and
                // disassembly continues with the next word.
                e.printStackTrace();
            }

        }

        os.close();
        src.close();
        System.err.println("Finished disassembling " + inFile.getName() + " to " + outFile.getName());
	}
}
