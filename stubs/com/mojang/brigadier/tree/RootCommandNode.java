// Stand-in for Brigadier's com.mojang.brigadier.tree.RootCommandNode (not the real class): top of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public Object parse(StringReader reader) {
        throw new IllegalStateException("The root node is not parsed");
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getUsageText() {
        return "";
    }
}
