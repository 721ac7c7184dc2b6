-- Run by the script tests: each run adds a line with the caller's context to ran.txt
local lj = luajava.newInstance("com.fenroren.lua.LuaJava")
local out = lj:openPrintStream("ran.txt", true)
out:println("ran in [" .. lj.context .. "]")
out:close()

function hello()
  local out = luajava.newInstance("com.fenroren.lua.LuaJava"):openPrintStream("hello.txt", true)
  out:println("hello")
  out:close()
end

-- Sleeps until stopped, then says so
function spin()
  local lj = luajava.newInstance("com.fenroren.lua.LuaJava")
  while not lj:isInterrupted() do lj:sleep(10) end
  local out = lj:openPrintStream("spin.txt", false)
  out:println("stopped")
  out:close()
end
