-- What the desktop tests' regions and text box run
function clicked()
  local out = luajava.newInstance("com.fenroren.lua.LuaJava"):openPrintStream("clicked.txt", true)
  out:println("clicked")
  out:close()
end

function entered()
  local lj = luajava.newInstance("com.fenroren.lua.LuaJava")
  local text = lj:getRootManager():getWindow("Main"):textbox("box"):getText()
  local out = lj:openPrintStream("entered.txt", false)
  out:print(text)
  out:close()
  if text == "rm" then lj:getRootManager():removeWindow("Other") end
  if text == "reboot" then lj:rebootSystem() end
end

function reboot()
  luajava.newInstance("com.fenroren.lua.LuaJava"):rebootSystem()
end
