-- loop.lua under the one name stopAllScripts spares
dofile("disk/loop.lua")
