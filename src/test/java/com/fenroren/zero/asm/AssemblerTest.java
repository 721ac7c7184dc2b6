/*
 * Assembles source through Assembler.assemble and reads the output back as big-endian words, then
 * checks a disassembly round trip, the mnemonic AsmCore.guessCode names for each word, exact
 * encodings, and that an unknown mnemonic fails. Every call writes out.bin in the temp directory,
 * overwriting the last.
 */
package com.fenroren.zero.asm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssemblerTest {

	@TempDir
	Path dir;

	/**
	 * Of these 34 lines, the constant and the two labels yield no word, leaving 31; condition
	 * suffixes such as EQ, NE or GT are not part of the mnemonic guessCode returns.
	 */
	static final String EVERY_INSTRUCTION = String.join("\n",
			"?TEN=#10?", ":START:", "DSTR R1, R2, R3, #5", "DLDR R1, R2, R3, R4", "CTD R1", "CPM #3",
			"PUSH R2", "POP R3", "BEQ :START:", "BL :END:", "BX R14, #5", "STR R1, R2, #-4", "LDR R1, R2, R3",
			"STRB R1, R2, #8", "LDRB R1, R2, #8", "SWP R1, R2, R3", "SWPB R1, R2, R3", "MUL R1, R2, R3", "SVC #0x90",
			"EOR R1, R2, #1", "SUB R1, R2, R3", "RSB R1, R2, #0B101", "ADDNE R1, R2, #144", "TST R1, #1", "TEQ R1, R2",
			"CMP R1, TEN", "CMN R1, #-1", "ORR R1, R2, R3", "MOV R1, #-2048", "BIC R1, R2, #7", "MVNGT R1, R2",
			"AND R1, R2, R3", ":END:", "HLT");

	int[] assemble(String source) throws IOException {
		Path in = dir.resolve("in.asm"), out = dir.resolve("out.bin");
		Files.writeString(in, source);
		Assembler.assemble(in.toFile(), out.toFile());
		ByteBuffer words = ByteBuffer.wrap(Files.readAllBytes(out));
		int[] result = new int[words.remaining() / 4];
		for (int i = 0; i < result.length; i++)
			result[i] = words.getInt();
		return result;
	}

	@Test
	void disassembledTextAssemblesToTheSameWords() throws IOException {
		int[] words = assemble(EVERY_INSTRUCTION);
		File bin = dir.resolve("again.bin").toFile(), text = dir.resolve("again.asm").toFile();
		// out.bin is copied first because the second assemble call overwrites it.
		Files.write(bin.toPath(), Files.readAllBytes(dir.resolve("out.bin")));
		Assembler.disasemble(bin, text);

		String disassembled = Files.readString(text.toPath());
		// The disassembly has one line per word, three fewer than the source, and only has to
		// reassemble to the same words, not match the text.
		assertEquals(EVERY_INSTRUCTION.split("\n").length - 3, disassembled.split("\n").length);
		assertArrayEquals(words, assemble(disassembled));
	}

	@Test
	void eachWordDecodesAsTheMnemonicItWasWrittenFrom() throws IOException {
		String[] mnemonics = { "DSTR", "DLDR", "CTD", "CPM", "PUSH", "POP", "B", "BL", "BX", "STR", "LDR", "STRB",
				"LDRB", "SWP", "SWPB", "MUL", "SVC", "EOR", "SUB", "RSB", "ADD", "TST", "TEQ", "CMP", "CMN", "ORR", "MOV",
				"BIC", "MVN", "AND", "HLT" };
		int[] words = assemble(EVERY_INSTRUCTION);
		for (int i = 0; i < words.length; i++)
			assertEquals(mnemonics[i], AsmCore.guessCode(words[i]), "word " + i);
	}

	@Test
	void conditionsLabelsAndOperandsAreEncoded() throws IOException {
		int[] words = assemble("ADDNE R1, R2, #144\n:BACK:\nB #0B1000\nBLE :BACK:\nMOV R3, #-1");
		assertEquals(0x12812090, words[0]);
		assertEquals(0xEA000008, words[1]);
		// BLE is B with condition LE, not BL: its A nibble matches plain B, and its top nibble D
		// follows E for no condition and 1 for NE; :BACK: becomes -4 in the low 24 bits.
		assertEquals(0xDAFFFFFC, words[2]);
		assertEquals(0xE3A03FFF, words[3]);

		assertThrows(IOException.class, () -> assemble("MOV R1, #5\nMOVE R1, #5"));
		// The out.bin from the first call is gone too, so a failed assembly leaves no output file
		// behind.
		assertFalse(Files.exists(dir.resolve("out.bin")));
	}
}
