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

-- Half white over black through prepareAlpha, then full white after resetAlpha, then a measured text
function draw()
  local lj = luajava.newInstance("com.fenroren.lua.LuaJava")
  local img = lj:vertGradientLegacy(lj:createColorLegacy(0, 0, 0), lj:createColorLegacy(0, 0, 0), 40, 20)
  local g = img:createGraphics()
  lj:prepareAlpha(g, 128)
  g:setColor(lj:createColorLegacy(255, 255, 255))
  g:fillRect(0, 0, 10, 10)
  lj:resetAlpha(g)
  g:fillRect(20, 0, 10, 10)
  local out = lj:openPrintStream("drawn.txt", false)
  out:print(img:getRGB(1, 1) .. " " .. img:getRGB(21, 1) .. " " .. g:getFontMetrics():stringWidth("abc"))
  out:close()
end
