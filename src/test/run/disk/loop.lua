-- Sleeps until stopped, then adds "stopped" to loop.txt
local lj = luajava.newInstance("com.fenroren.lua.LuaJava")
while not lj:isInterrupted() do lj:sleep(10) end
local out = lj:openPrintStream("loop.txt", true)
out:println("stopped")
out:close()
