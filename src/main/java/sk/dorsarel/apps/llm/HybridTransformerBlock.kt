/*
 * A named module that wraps child modules; parameter paths follow the children's names.
 */
package sk.dorsarel.apps.llm

import sk.dorsarel.lang.nn.Module

class HybridTransformerBlock<T, V>(modules: List<Module<T, V>>, name: String) : Module<T, V>(name, modules)
