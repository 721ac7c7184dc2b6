-- The desktop's boot script. boot() runs once the Slick window is up, on its thread, and again at
-- each reboot; postRender(window) runs each time a window's title bar and borders are drawn.

function boot()
end

function postRender(window)
end
