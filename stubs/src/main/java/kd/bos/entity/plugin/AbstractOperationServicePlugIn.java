// Stand-in for the platform: the base of an operation plug-in.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AddValidatorsEventArgs;

public abstract class AbstractOperationServicePlugIn {
    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
