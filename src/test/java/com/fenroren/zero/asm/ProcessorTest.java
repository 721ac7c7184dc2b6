/*
 * Runs small programs on a real Processor and checks registers, memory and the disk file
 * afterwards. The processor and its banked registers are static: reg reads through
 * Processor.instance, and globalRegsiters is keyed by register and mode. Register reads follow the
 * current mode's bank, and release clears the instance after each test.
 */
package com.fenroren.zero.asm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenroren.zero.asm.Processor.ProcessorMode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each program is assembled into a bios, loaded by a Processor with one disk, run from address 0 and
 * ended by HLT, which halts in the start mode, UNDEF.
 */
class ProcessorTest {

	@TempDir
	Path dir;

	/**
	 * The added HLT ends every program, and disk.bin is passed as a path whether or not the test
	 * has written it.
	 */
	Processor run(String... program) throws IOException {
		Path source = dir.resolve("bios.asm"), bios = dir.resolve("bios.bin");
		Files.writeString(source, String.join("\n", program) + "\nHLT");
		Assembler.assemble(source.toFile(), bios.toFile());
		Processor processor = new Processor(bios.toFile(), dir.resolve("disk.bin").toString());
		processor.execute(0);
		return processor;
	}

	int reg(int id) {
		return Processor.instance.getRegisterPerMode(id).getValue();
	}

	@AfterEach
	void release() {
		Processor.instance = null;
	}

	@Test
	void dataInstructionsComputeIntoTheirDestination() throws IOException {
		run("MOV R1, #5", "MOV R2, #7", "ADD R3, R1, R2", "SUB R4, R2, R1", "RSB R5, R1, #20", "AND R6, R2, #3",
				"ORR R7, R1, #8", "EOR R8, R1, #1", "BIC R9, R2, #2", "MVN R10, #0", "MUL R11, R1, R2", "ADD R12, R1, #-6");
		// 5+7=12, 7-5=2, RSB gives 20-5=15, 7&3=3, 5|8=13, 5^1=4, 7&~2=5, ~0=-1, 5*7=35 and
		// 5-6=-1.
		assertArrayEquals(new int[] { 12, 2, 15, 3, 13, 4, 5, -1, 35, -1 },
				new int[] { reg(3), reg(4), reg(5), reg(6), reg(7), reg(8), reg(9), reg(10), reg(11), reg(12) });
	}

	@Test
	void memoryInstructionsStoreBigEndianWordsAndSignedBytes() throws IOException {
		// The base register comes first: STR puts ~0xFE = -255 at 1004, LDRB reads its 0xFF back
		// as -1, SWPB swaps R8's 1 into 1004 for that 0xFF, then SWP gives R6 01 FF FF 01 for 9,
		// leaving 0,0,0,9 before the 0x7F at 1008.
		Processor processor = run("MOV R1, #1000", "MVN R2, #0xFE", "STR R1, R2, #4", "LDR R1, R3, #4",
				"MOV R4, #0x7F", "STRB R1, R4, #8", "LDRB R1, R5, #4", "MOV R7, #4", "MOV R8, #1", "SWPB R1, R8, R7",
				"MOV R6, #9", "SWP R1, R6, R7");
		assertArrayEquals(new byte[] { 0, 0, 0, 9, 0x7F }, processor.getMemorySegment(1004, 5));
		assertArrayEquals(new int[] { -255, -1, -1, 0x01FFFF01 }, new int[] { reg(3), reg(5), reg(8), reg(6) });
	}

	@Test
	void conditionsFollowTheFlagsOfTheLastCompare() throws IOException {
		// The loop leaves R0 at 3; 3 against 4 is LT and MI, 3&4 is 0 so EQ, and 3 + -3 is 0 so
		// LE.
		run("MOV R0, #0", ":LOOP:", "ADD R0, R0, #1", "CMP R0, #3", "BNE :LOOP:", "MOVEQ R1, #1", "MOVNE R1, #2",
				"CMP R0, #4", "MOVLT R2, #1", "MOVGE R2, #2", "MOVMI R3, #1", "MOVPL R3, #2", "TST R0, #4", "MOVEQ R4, #1",
				"TEQ R0, #3", "MOVEQ R5, #1", "CMN R0, #-3", "MOVLE R6, #1", "MOVGT R6, #2");
		assertArrayEquals(new int[] { 3, 1, 1, 1, 1, 1, 1 }, new int[] { reg(0), reg(1), reg(2), reg(3), reg(4), reg(5), reg(6) });
	}

	@Test
	void branchWithLinkReturnsThroughBx() throws IOException {
		run("BL :CALL:", "MOV R2, #2", "B :END:", ":CALL:", "MOV R1, #1", "BX R14, #5", ":END:");
		assertEquals(1, reg(1));
		assertEquals(2, reg(2));
	}

	@Test
	void registersAreBankedPerModeAndSysUsesTheUserBank() throws IOException {
		// Mode 8 reads R1 as the 3 written in SYS, and its R2 is read back in SYS, so the two
		// share these registers while UNDEF's R1 stays 1.
		Processor processor = run("MOV R1, #1", "CPM #3", "MOV R1, #3", "CPM #8", "MOV R2, R1", "CPM #4", "MOV R3, #4",
				"CPM #3");
		assertEquals(ProcessorMode.SYS, processor.getMode());
		assertEquals(3, reg(1));
		assertEquals(3, reg(2));
		assertEquals(1, Processor.globalRegsiters.get("r1_UNDEF").getValue());
		assertEquals(4, Processor.globalRegsiters.get("r3_FIQ").getValue());
	}

	@Test
	void svcJumpsThroughTheVectorTableIntoIrqMode() throws IOException {
		// Vector 3 lies at 0x200 + 12. As after BX, the processor steps on past the address it jumps
		// to, so the vector holds 12 to run the word at 16.
		Processor processor = run("MOV R1, #12", "MOV R2, #0x20C", "STR R2, R1, #0", "SVC #3", "MOV R6, #6");
		assertEquals(ProcessorMode.IRQ, processor.getMode());
		assertEquals(6, reg(6));
		assertEquals(12, reg(14));
	}

	@Test
	void pushAndPopKeepTheStackHeaderAtTheStackPointer() throws IOException {
		// Pops come back last-in-first-out, and the 4 written at R13 before the pushes is there
		// again after the pops.
		Processor processor = run("MOV R13, #1000", "MOV R1, #4", "STR R13, R1, #0", "MOV R2, #42", "PUSH R2",
				"MOV R2, #43", "PUSH R2", "POP R3", "POP R4");
		assertEquals(43, reg(3));
		assertEquals(42, reg(4));
		assertEquals(4, AsmCore.fromBytes(processor.getMemorySegment(1000, 4)));
	}

	@Test
	void disksTakeAndGiveMemoryRegions() throws IOException {
		Files.write(dir.resolve("disk.bin"), "abcdef".getBytes(StandardCharsets.US_ASCII));
		// DLDR takes memory address, disk offset, length and disk: three bytes from offset 1 land
		// at 2000. DSTR writes one byte from 1500 to offset 0 of disk 0.
		Processor processor = run("CTD R0", "MOV R1, #2000", "MOV R2, #1", "MOV R3, #3", "DLDR R1, R2, R3, #0",
				"MOV R4, #1500", "MOV R5, #0", "MOV R7, #0", "MOV R6, #0x5A", "STRB R4, R6, #0", "MOV R3, #1",
				"DSTR R4, R5, R3, R7");
		assertEquals(1, reg(0));
		assertEquals("bcd", new String(processor.getMemorySegment(2000, 3), StandardCharsets.US_ASCII));
		processor.getDisk(0).close();
		assertEquals("Zbcdef", Files.readString(dir.resolve("disk.bin")));
	}

	@Test
	void haltStopsOutsideUserMode() throws IOException {
		// The first HLT stops the run, so neither the later MOV nor the appended HLT is reached.
		run("MOV R1, #1", "HLT", "MOV R1, #2");
		assertEquals(1, reg(1));
	}
}
