/*
 * Emulates a simple register machine. The constructor opens the BIOS and disk files, and `execute`
 * fetches 4-byte words from the address held in register 15. It dispatches each word by reflection
 * to the static method of `Instructions` whose name `AsmCore.guessCode` returns. Instructions
 * reach the machine through the static `instance` field, so a `Processor` must be constructed
 * before any instruction runs. Registers come from a static map shared through
 * `getRegisterPerMode`, which selects the bank for the current mode. After every instruction,
 * jumps included, `execute` adds 4 to register 15, and branch targets are adjusted for that.
 */
package com.fenroren.zero.asm;

import com.fenroren.zero.ZeroDayExploit;
import com.fenroren.zero.tools.GameUtil;
import com.fenroren.zero.tools.MemoryUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

public class Processor {

	/**
	 * The ids are compared with 4-bit opcode fields by `BX` and `CPM`, and the names form the
	 * suffix of register keys such as "r3_IRQ".
	 */
	public static enum ProcessorMode {
		USR(8), FIQ(4), SUP(2), ABT(1), IRQ(9), UNDEF(5), SYS(3);

		public byte id;

		ProcessorMode(int id) {
			this.id = (byte) id;
		}
	}

	public static class Instructions {
		/**
		 * The target comes from the register in bits 0-3 and is read before the mode switch, so it
		 * comes from the old bank. Bits 4-7 pick a mode by id, and no match leaves the mode
		 * unchanged. Because `execute` then adds 4, execution resumes at the target plus 4, so
		 * jumping to an r14 saved by `BL` resumes after the `BL`.
		 */
		public static void BX(int opcode) {
			int toJump = Processor.instance.getRegisterPerMode(opcode & 0xF).getValue();
			int mode = (opcode & 0xF0) >> 4;
			for (ProcessorMode tmpMode : ProcessorMode.values()) {
				if (tmpMode.id == mode) {
					instance.setMode(tmpMode);
				}
			}
			instance.getRegisterPerMode(15).setValue(toJump);
			System.out.println("Jumped to " + toJump);
		}

		/**
		 * The vector is read from a table of 4-byte entries, so interrupt 3 reads the word at
		 * 0x200 + 12 = 0x20C. The mode is set to IRQ before r14 is written, so the return address
		 * lands in r14_IRQ.
		 */
		public static void SVC(int opcode) {
			int interrupt = opcode & 0x00FFFFFF;
			int tmpAddr = instance.getRegisterPerMode(15).getValue();
			instance.getRegisterPerMode(15).setValue(
					AsmCore.fromBytes(instance.getMemorySegment(instance.ivtAddr + interrupt * 4, 4)));
			instance.setMode(ProcessorMode.IRQ);
			instance.getRegisterPerMode(14).setValue(tmpAddr);
			System.out.println("Jumped to interrupt " + interrupt);
		}

		/**
		 * The bits 12-15 register supplies the value, the parsed operand is the mask, and the
		 * result goes to the bits 16-19 register.
		 */
		public static void BIC(int opcode) {
			int[] args = parseDataOp(opcode);
			// `args[1]` is overwritten with the register's value, so the log prints the value
			// rather than the index.
			args[1] = Processor.instance.getRegisterPerMode(args[1]).getValue();
			Processor.instance.getRegisterPerMode(args[0]).setValue(args[1] & ~args[2]);
			System.out.println("Performed a bit clear on " + args[1] + " and " + args[2]);
		}

		public static void AND(int opcode) {
			int[] args = parseDataOp(opcode);
			args[1] = Processor.instance.getRegisterPerMode(args[1]).getValue();
			Processor.instance.getRegisterPerMode(args[0]).setValue(args[1] & args[2]);
			System.out.println("Performed a bitwise AND on " + args[1] + " and " + args[2]);
		}

		public static void ORR(int opcode) {
			int[] args = parseDataOp(opcode);
			args[1] = Processor.instance.getRegisterPerMode(args[1]).getValue();
			Processor.instance.getRegisterPerMode(args[0]).setValue(args[1] | args[2]);
			System.out.println("Performed a bitwise OR on " + args[1] + " and " + args[2]);
		}

		public static void EOR(int opcode) {
			int[] args = parseDataOp(opcode);
			args[1] = Processor.instance.getRegisterPerMode(args[1]).getValue();
			Processor.instance.getRegisterPerMode(args[0]).setValue(args[1] ^ args[2]);
			System.out.println("Performed a bitwise XOR or on " + args[1] + " and " + args[2]);
		}

		public static void ADD(int opcode) {
			int[] args = parseDataOp(opcode);
			args[1] = Processor.instance.getRegisterPerMode(args[1]).getValue();
			Processor.instance.getRegisterPerMode(args[0]).setValue(args[1] + args[2]);
			System.out.println("Added " + args[2] + " to " + args[1]);
		}

		/**
		 * The operands are reversed compared with `SUB`: the result is the operand minus the
		 * register value.
		 */
		public static void RSB(int opcode) {
			int[] args = parseDataOp(opcode);
			args[1] = Processor.instance.getRegisterPerMode(args[1]).getValue();
			Processor.instance.getRegisterPerMode(args[0]).setValue(args[2] - args[1]);
			System.out.println("Subtracted " + args[1] + " from " + args[2]);
		}

		public static void SUB(int opcode) {
			int[] args = parseDataOp(opcode);
			args[1] = Processor.instance.getRegisterPerMode(args[1]).getValue();
			Processor.instance.getRegisterPerMode(args[0]).setValue(args[1] - args[2]);
			System.out.println("Subtracted " + args[2] + " from " + args[1]);
		}

		/**
		 * Writes the number of open disk files into the register chosen by bits 0-3.
		 */
		public static void CTD(int opcode) {
			instance.getRegisterPerMode(opcode & 0xF).setValue(instance.disks.size());
		}

		/**
		 * Bits 8-11, 4-7 and 0-3 name the registers holding the memory start, disk start and
		 * length. Bits 12-22 hold the disk id; when bit 23 is set, that field is instead a
		 * register index whose value is the id. For example, 0x803210 reads the id from register
		 * 3, the memory start from r2, the disk start from r1 and the length from r0.
		 */
		public static void DSTR(int opcode) {
			int memStart = Processor.instance.getRegisterPerMode(((opcode & 0xF00) >> 8)).getValue();
			int diskStart = Processor.instance.getRegisterPerMode(((opcode & 0xF0) >> 4)).getValue();
			int length = Processor.instance.getRegisterPerMode((opcode & 0xF)).getValue();
			int id = (opcode & 0x7FF000) >> 12;
			if (((opcode & 0x800000) >> 23) == 1)
				id = Processor.instance.getRegisterPerMode(id).getValue();
			MemoryUtil.saveDiskRegion(memStart, diskStart, length, id);
			System.out.println("Saved! " + memStart + " : " + diskStart + " : " + length + " : " + id);
		}

		/**
		 * Uses the same field layout and bit-23 rule as `DSTR`, but calls
		 * `MemoryUtil.loadDiskRegion`.
		 */
		public static void DLDR(int opcode) {
			int memStart = Processor.instance.getRegisterPerMode(((opcode & 0xF00) >> 8)).getValue();
			int diskStart = Processor.instance.getRegisterPerMode(((opcode & 0xF0) >> 4)).getValue();
			int length = Processor.instance.getRegisterPerMode((opcode & 0xF)).getValue();
			int id = (opcode & 0x7FF000) >> 12;
			if (((opcode & 0x800000) >> 23) == 1)
				id = Processor.instance.getRegisterPerMode(id).getValue();
			MemoryUtil.loadDiskRegion(memStart, diskStart, length, id);
			System.out.println("Loaded! " + memStart + " : " + diskStart + " : " + length + " : " + id);
		}

		/**
		 * Bits 0-3 pick the mode by id; a value matching no mode leaves it unchanged.
		 */
		public static void CPM(int opcode) {
			for (ProcessorMode mode : ProcessorMode.values()) {
				if (mode.id == (opcode & 0xF)) {
					instance.setMode(mode);
				}
			}
		}

		public static void PUSH(int opcode) {
			// The word at the stack pointer holds the current offset of the stack top
			int val = instance.getRegisterPerMode(13).getValue();
			// For example, with SP = 1000 and the word there holding 4, the value is stored at
			// 1004 and the header becomes 8. With a header of 0, the value is written over the
			// header itself, which is then set to 4.
			int off = AsmCore.fromBytes(instance.getMemorySegment(val, 4));
			System.out.println(Arrays.toString(AsmCore
					.toBytes(Processor.instance.getRegisterPerMode((opcode & 0xF)).getValue())));
			Processor.instance.setMemorySegment(val + off,
					AsmCore.toBytes(Processor.instance.getRegisterPerMode((opcode & 0xF)).getValue()));
			Processor.instance.setMemorySegment(val, AsmCore.toBytes(off + 4));
			System.out.println("Pushed " + Processor.instance.getRegisterPerMode((opcode & 0xF)).getValue()
					+ " to the stack at " + (val + off));
		}

		public static void POP(int opcode) {
			int val = instance.getRegisterPerMode(13).getValue();
			// The header minus 4 is the offset of the top value. For example, SP = 1000 with
			// header 8 loads from 1004 and leaves the header at 4.
			int off = AsmCore.fromBytes(instance.getMemorySegment(val, 4)) - 4;
			System.out.println(Arrays.toString(instance.getMemorySegment(val, 4)));
			instance.getRegisterPerMode((opcode & 0xF))
					.setValue(AsmCore.fromBytes(instance.getMemorySegment(val + off, 4)));
			instance.setMemorySegment(val, AsmCore.toBytes(off));
			System.out.println("Popped " + instance.getRegisterPerMode((opcode & 0xF)).getValue()
					+ " from the stack (" + (val + off) + ") and into "
					+ instance.getRegisterPerMode((opcode & 0xF)).getName());
		}

		/**
		 * The result is used only for flags and never stored. The `setCPSR` call receives its
		 * negative and zero tests, with the other two arguments false.
		 */
		public static void TEQ(int opcode) {
			int[] ops = parseDataOp(opcode);
			int op1 = instance.getRegisterPerMode(ops[1]).getValue();
			op1 ^= ops[2];
			AsmCore.setCPSR(op1 < 0, op1 == 0, false, false);
		}

		public static void TST(int opcode) {
			int[] ops = parseDataOp(opcode);
			int op1 = instance.getRegisterPerMode(ops[1]).getValue();
			op1 &= ops[2];
			AsmCore.setCPSR(op1 < 0, op1 == 0, false, false);
		}

		/**
		 * The subtraction wraps as a Java int, so an overflowing difference can flip the negative
		 * test.
		 */
		public static void CMP(int opcode) {
			int[] ops = parseDataOp(opcode);
			int op1 = instance.getRegisterPerMode(ops[1]).getValue();
			op1 -= ops[2];
			AsmCore.setCPSR(op1 < 0, op1 == 0, false, false);
		}

		public static void CMN(int opcode) {
			int[] ops = parseDataOp(opcode);
			int op1 = instance.getRegisterPerMode(ops[1]).getValue();
			op1 += ops[2];
			AsmCore.setCPSR(op1 < 0, op1 == 0, false, false);
		}

		/**
		 * The address is the operand plus the bits 16-19 register, and the bits 12-15 register is
		 * written most significant byte first. For example, 0x01020304 is stored as the bytes 1,
		 * 2, 3, 4.
		 */
		public static void STR(int opcode) {
			int[] parsed = parseDataOp(opcode);
			Processor.instance.setMemorySegment(parsed[2] + Processor.instance.getRegisterPerMode(parsed[0]).getValue(),
					(byte) ((Processor.instance.getRegisterPerMode(parsed[1]).getValue() & 0xFF000000) >> 24),
					(byte) ((Processor.instance.getRegisterPerMode(parsed[1]).getValue() & 0xFF0000) >> 16),
					(byte) ((Processor.instance.getRegisterPerMode(parsed[1]).getValue() & 0xFF00) >> 8),
					(byte) (Processor.instance.getRegisterPerMode(parsed[1]).getValue() & 0xFF));
			System.out.println("Memory at " + (parsed[2] + Processor.instance.getRegisterPerMode(parsed[0]).getValue())
					+ " set to "
					+ Arrays.toString(Processor.instance.getMemorySegment(
							parsed[2] + Processor.instance.getRegisterPerMode(parsed[0]).getValue(), 4)));
		}

		public static void STRB(int opcode) {
			int[] parsed = parseDataOp(opcode);
			Processor.instance.setMemory(parsed[2] + Processor.instance.getRegisterPerMode(parsed[0]).getValue(),
					(byte) (Processor.instance.getRegisterPerMode(parsed[1]).getValue() & 0xFF));
			System.out.println("Memory at " + (parsed[2] + Processor.instance.getRegisterPerMode(parsed[0]).getValue())
					+ " set to "
					+ Processor.instance.getMemory(parsed[2] + Processor.instance.getRegisterPerMode(parsed[0]).getValue()));
		}

		public static void LDR(int opcode) {
			int[] parsed = parseDataOp(opcode);
			Processor.instance.getRegisterPerMode(parsed[1]).setValue(AsmCore.fromBytes(Processor.instance
					.getMemorySegment(parsed[2] + Processor.instance.getRegisterPerMode(parsed[0]).getValue(), 4)));
			System.out.println("Register " + Processor.instance.getRegisterPerMode(parsed[1]).getName()
					+ " updated to " + Processor.instance.getRegisterPerMode(parsed[1]).getValue());
		}

		/**
		 * `getMemory` returns a signed byte, so a stored 0xFF loads as -1.
		 */
		public static void LDRB(int opcode) {
			int[] parsed = parseDataOp(opcode);
			Processor.instance.getRegisterPerMode(parsed[1]).setValue(
					Processor.instance.getMemory(parsed[2] + Processor.instance.getRegisterPerMode(parsed[0]).getValue()));
			System.out.println("Register " + Processor.instance.getRegisterPerMode(parsed[1]).getName()
					+ " updated to " + Processor.instance.getRegisterPerMode(parsed[1]).getValue());
		}

		public static void HLT(int opcode) {
			// In user mode the halt is refused with a non-fatal error, which ends only the runtime.
			if (instance.mode != ProcessorMode.USR) {
				System.out.println("System Halted");
				instance.haltProcessor();
			} else {
				GameUtil.throwNonFatal("Cannot halt from user mode");
			}
		}

		/**
		 * The signed 24-bit offset is relative to this instruction. The 4 is taken off because
		 * `execute` adds it back: an offset of 8 at address 100 sets PC to 104, and the next fetch
		 * is from 108.
		 */
		public static void B(int opcode) {
			int toJump = (opcode & 0x00FFFFFF);
			toJump = AsmCore.expandInt(toJump, 24);
			toJump -= 4;
			instance.getRegisterPerMode(15).setValue(instance.getRegisterPerMode(15).getValue() + toJump);
			System.out.println("Jumped " + (toJump + 4));
		}

		public static void BL(int opcode) {
			// Saves the address of the `BL` itself in the current bank's r14.
			instance.getRegisterPerMode(14).setValue(instance.getRegisterPerMode(15).getValue());
			B(opcode);
		}

		/**
		 * Only bits 12-15 and the operand are used; the bits 16-19 field is ignored.
		 */
		public static void MOV(int opcode) {
			int[] ops = parseDataOp(opcode);
			Register dest = Processor.instance.getRegisterPerMode(ops[1]);
			dest.setValue(ops[2]);
			System.out.println("Register " + dest.getName() + " updated to " + (ops[2]));
		}

		public static void MVN(int opcode) {
			int[] ops = parseDataOp(opcode);
			Register dest = Processor.instance.getRegisterPerMode(ops[1]);
			dest.setValue(~ops[2]);
			System.out.println("Register " + dest.getName() + " updated to " + (~ops[2]));
		}

		/**
		 * The address is the sum of the bits 16-19 and bits 0-3 registers. The old word is read
		 * before the register's value is written, and the register then receives it.
		 */
		public static void SWP(int opcode) {
			int[] toReturn = new int[3];
			toReturn[0] = Processor.instance.getRegisterPerMode((opcode & 0xF0000) >> 16).getValue();
			Register dest = Processor.instance.getRegisterPerMode((opcode & 0xF000) >> 12);
			toReturn[2] = Processor.instance.getRegisterPerMode(opcode & 0xF).getValue();
			int tmpVal = AsmCore.fromBytes(Processor.instance.getMemorySegment(toReturn[0] + toReturn[2], 4));
			Processor.instance.setMemorySegment(toReturn[0] + toReturn[2],
					AsmCore.toBytes(dest.getValue()));
			dest.setValue(tmpVal);
			System.out.println(dest.getName() + " swapped with [" + (toReturn[0] + toReturn[2])+"]");
		}

		public static void SWPB(int opcode) {
			int[] toReturn = new int[3];
			toReturn[0] = Processor.instance.getRegisterPerMode((opcode & 0xF0000) >> 16).getValue();
			Register dest = Processor.instance.getRegisterPerMode((opcode & 0xF000) >> 12);
			toReturn[2] = Processor.instance.getRegisterPerMode(opcode & 0xF).getValue();
			byte tmpVal = Processor.instance.getMemory(toReturn[0] + toReturn[2]);
			Processor.instance.setMemory(toReturn[0] + toReturn[2],
					(byte) (dest.getValue() & 0xFF));
			// The byte read is sign-extended when widened to the register's int.
			dest.setValue(tmpVal);
			System.out.println(dest.getName() + " swapped with [" + (toReturn[0] + toReturn[2])+"]");
		}

		/**
		 * The product keeps only the low 32 bits of an overflowing multiplication.
		 */
		public static void MUL(int opcode) {
			Register dest = Processor.instance.getRegisterPerMode((opcode & 0xF0000) >> 16);
			dest.setValue(Processor.instance.getRegisterPerMode((opcode & 0xF000) >> 12).getValue()
					* Processor.instance.getRegisterPerMode(opcode & 0xF).getValue());
			System.out.println(dest.getName() + " updated to " + dest.getValue());
		}

		// Returns {first register, destination register, second operand}; the operand is a
		// sign-extended 12-bit immediate when bit 25 is set, otherwise a register's value
		private static int[] parseDataOp(int opcode) {
			int[] toReturn = new int[3];
			toReturn[0] = (opcode & 0xF0000) >> 16;
			toReturn[1] = (opcode & 0xF000) >> 12;
			if (((opcode & 0x02000000) >> 25) == 1) {
				toReturn[2] = (opcode & 0x00000FFF);
				toReturn[2] = AsmCore.expandInt(toReturn[2], 12);
			} else {
				// Only bits 0-3 select the register here; bits 4-11 are ignored in this form.
				toReturn[2] = Processor.instance.getRegisterPerMode(opcode & 0x0000000F).getValue();
			}
			return toReturn;
		}

	}

	/**
	 * `push` adds to the front of the list, so disk id 0 is the last file passed to the
	 * constructor.
	 */
	private LinkedList<RandomAccessFile> disks = new LinkedList<RandomAccessFile>();
	private RandomAccessFile bios;
	/**
	 * 512 MiB indexed directly by address. An address or length outside it makes the copy or index
	 * throw.
	 */
	public byte[] memory = new byte[1024 * 1024 * 512];
	/**
	 * Static, so every `Processor` shares one set of registers. It is filled once in the static
	 * initializer below.
	 */
	public static HashMap<String, Register> globalRegsiters = new HashMap<String, Register>();
	static {
		Register.initializeRegisters(globalRegsiters);
	}
	public static Processor instance;
	private ProcessorMode mode = ProcessorMode.UNDEF;
	private boolean toExit = false;
	/**
	 * Base address of the interrupt vector table read by `SVC`.
	 */
	private int ivtAddr = 0x00000200;

	public Processor(File biosFile, String... diskFiles) throws IOException {
		// `instance` is set before any file is opened, so an `IOException` from this constructor
		// still leaves `instance` pointing at this object.
		if (instance == null) {
			instance = this;
		} else {
			ZeroDayExploit.throwFatal("Attempted to initialize the processor twice");
		}
		this.bios = new RandomAccessFile(biosFile, "rw");
		for (String file : diskFiles)
			disks.push(new RandomAccessFile(new File(file), "rw"));
		MemoryUtil.loadFile(0, 0L, 42309L, getBiosImage());
	}

	public byte[] getMemorySegment(int start, int length) {
		byte[] toReturn = new byte[length];
		// Returns a copy, so changing the returned array does not change memory.
		System.arraycopy(memory, start, toReturn, 0, length);
		return toReturn;
	}

	public void setMemorySegment(int start, byte... data) {
		System.arraycopy(data, 0, memory, start, data.length);
	}

	public byte getMemory(int addr) {
		return memory[addr];
	}

	public void setMemory(int addr, byte data) {
		memory[addr] = data;
	}

	public RandomAccessFile getBiosImage() {
		return this.bios;
	}

	public Register getRegisterPerMode(int id) {
		// `cpsr` (18) and `pc` (15) are shared by all modes. Other ids look up "r<id>_<MODE>", and
		// ids outside 0-16 other than 18 find no key and get null.
		if (id == 18) {
			return globalRegsiters.get("cpsr");
		} else if (id == 15) {
			return globalRegsiters.get("pc");
		} else {
			if (mode != ProcessorMode.SYS) {
				return globalRegsiters.get("r" + id + "_" + mode.name());
			}
			// SYS shares the user bank
			return globalRegsiters.get("r" + id + "_USR");
		}
	}

	public void setMode(ProcessorMode newMode) {
		this.mode = newMode;
		System.out.println("Mode updated to " + newMode.name());
	}

	public ProcessorMode getMode() {
		return mode;
	}

	public void haltProcessor() {
		toExit = true;
	}

	public RandomAccessFile getDisk(int id) {
		return disks.get(id);
	}

	public void execute(int position) {
		this.getRegisterPerMode(15).setValue(position);
		// A fetched word of 0 ends the loop, as does `haltProcessor`.
		while (!toExit && AsmCore.fromBytes(getMemorySegment(this.getRegisterPerMode(15).getValue(), 4)) != 0) {
			int inst = AsmCore.fromBytes(this.getMemorySegment(this.getRegisterPerMode(15).getValue(), 4));
			if (AsmCore.isCondition(inst)) {
				try {
					// The method name from `guessCode` must match a method of `Instructions`
					// exactly. An exception thrown inside an instruction arrives wrapped in
					// `InvocationTargetException` and halts the processor.
					Instructions.class.getDeclaredMethod(AsmCore.guessCode(inst), int.class).invoke(null, inst);
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
						| NoSuchMethodException | SecurityException e) {
					System.err.println("Processor halted while attempting " + AsmCore.guessCode(inst));
					e.printStackTrace();
					this.haltProcessor();
				}
			} else {
				System.out.println("Ignored a(n) " + AsmCore.guessCode(inst) + " instruction due to condition codes");
			}
			// Runs after skipped, failed and jumping instructions alike.
			this.getRegisterPerMode(15).setValue(this.getRegisterPerMode(15).getValue() + 4);
		}
	}

}
