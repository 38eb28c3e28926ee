package unnamed;

/**
 * A screen that GameCanvas steps and draws.
 */
public interface Renderable {
}
