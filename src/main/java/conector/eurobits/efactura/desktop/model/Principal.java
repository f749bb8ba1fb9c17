package conector.eurobits.efactura.desktop.model;

/**
 * Clase que sirve para iniciar el conector
 *
 */
public class Principal {

	/**
	 * Método main que sirve para realizar las opciones que se pueden pasar por argumento
	 * @param args
	 */
	public static void main(String[] args) {
		// With no arguments the graphical connector starts.
		if(args == null || args.length == 0){
			Main ma = new Main();
	        ma.ejecutar();
		}else{
			
			boolean isPlanner = false;
			boolean isRuta = false;
			String ruta = null;
			for (int i = 0; i < args.length; i++) {
				String key = args[i];
				if("-planner".equalsIgnoreCase(key)){
					isPlanner = true;
				}
				// Takes the next argument as the path; -ruta given last is ignored.
				if("-ruta".equalsIgnoreCase(key) && i + 1 < args.length){
					isRuta = true;
					ruta = args[++i];
				}
			}
			// -planner wins over graphical mode; -ruta only changes the configuration folder.
			if(isPlanner){
				if(isRuta){
					 Planificador plan=new Planificador();
					 plan.ejecutar(ruta);
				}else{
					 Planificador plan=new Planificador();
					 plan.ejecutar();
				}
				
			}else if(isRuta){
				 Main ma = new Main();
		         ma.ejecutar(ruta);
			}else if(args.length!=0){
				 new Principal().help();	
			}else{
				 Main ma = new Main();
		         ma.ejecutar();
			}
		}
	}
	
    
    public void help() {
        System.err.println("Para ejecutar el conector: ");
        System.err.println("\t Ruta directorio de configuraci\u00f3n) java -jar conector.jar -ruta <c:/ruta>");
        System.err.println("\t Modo planificador) java -jar conector.jar -planner");
    }
    

}
