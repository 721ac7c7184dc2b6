/*
 * Holds a named int value. `initializeRegisters` fills a map with `cpsr`, `pc`, and one register
 * per mode for ids 0-16 except 15, keyed "r<id>_<MODE>" as `getRegisterPerMode` expects.
 */
package com.fenroren.zero.asm;

import java.util.HashMap;

public class Register {

	public static void initializeRegisters(HashMap<String, Register> registerMap) {
		registerMap.put("cpsr", new Register("cpsr"));
		registerMap.put("pc", new Register("pc"));
		for (int id = 0; id < 17; id++) {
			// Id 15 is skipped because the single `pc` register serves every mode.
			if (id == 15)
				continue;
			for (Processor.ProcessorMode mode : Processor.ProcessorMode.values()) {
				registerMap.put("r" + id + "_" + mode.name(),
						new Register("r" + id + "_" + mode.name()));
			}
		}
	}

	private String name;

	private int value = 0;

	public Register(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int newValue) {
		value = newValue;
	}

	@Override
	public String toString() {
		return getName()+" - "+value;
	}
}
