-- The same as loop.lua, under the one name stopAllScripts spares
local lj = luajava.newInstance("com.fenroren.lua.LuaJava")
while not lj:isInterrupted() do lj:sleep(10) end
local out = lj:openPrintStream("loop.txt", true)
out:println("stopped")
out:close()
