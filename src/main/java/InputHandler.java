/** A touch input source the canvas runs once a frame. */
interface InputHandler {
    void update();
}
