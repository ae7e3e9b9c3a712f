/*
 * When the callback fires, it ignores the status flag, closes the open game, and only then asks
 * the properties dialog to create a new game.
 */
package callera.sw.app.callbacks;

import callera.sw.app.App;
import callera.sw.editors.game.settings.GamePropertiesDialog;

public final class GameCreateCallback extends AppCallback
{
    private final GamePropertiesDialog dg;

    public GameCreateCallback(App app, GamePropertiesDialog dg)
    {
        super(app);
        this.dg = dg;
    }

    @Override
    public void callWhenDone(boolean status)
    {
        getApp().closeGame();
        dg.createNewGame();
    }
}
